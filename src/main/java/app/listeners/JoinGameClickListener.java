/*
 * Handles OK in the choose-game dialog by moving the player from the current host to the checked
 * one. It logs the move to analytics and sends the leave message over the web link and over
 * Bluetooth to the old host. It then switches the service's current device, sends the join
 * message, resets the shown score, rank and game name, and sends the join message over the web
 * link.
 */
package app.listeners;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import ble.gatt.DeviceRecord;

import com.bribero.ezbuzzer.MainActivity;
import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.R;
import com.bribero.ezbuzzer.services.PlayerService;

import java.util.ArrayList;
import java.util.List;

public final class JoinGameClickListener implements DialogInterface.OnClickListener {
    public final PlayerActivity activity;
    public final List games;
    /**
     * Position of the current game when the dialog was built, or -1 if the current game was not in
     * the list.
     */
    public final int selectedIndex;

    public JoinGameClickListener(PlayerActivity activity, int selectedIndex, ArrayList games) {
        this.activity = activity;
        this.selectedIndex = selectedIndex;
        this.games = games;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int checkedItemPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
        // If the checked item is unchanged, OK does nothing, so pressing it on the current game
        // sends nothing.
        if (checkedItemPosition != selectedIndex) {
            DeviceRecord newHost = (DeviceRecord) games.get(checkedItemPosition);
            String playerName = activity.viewModel.playerName.get();
            String gameName = newHost.getName();
            if (MainActivity.analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("player_name", playerName);
                if (gameName != null) {
                    bundle.putString("game_name", gameName);
                }
                MainActivity.analytics.logEvent("player_xfer", bundle);
            }

            // Leave the current game, then join the chosen one
            byte[] leaveMessage = PlayerService.LEAVE_MESSAGE;
            activity.sendPlayerAction("send_bytes", "", leaveMessage, false);
            PlayerService service = activity.playerService;
            if (service != null) {
                DeviceRecord previousHost = service.devices.get(service.currentDevice.getAddress());
                // The Bluetooth switch happens only when the old host is still in the service's
                // device map; the web messages are sent either way.
                if (previousHost != null) {
                    service.sendCharacteristic(previousHost.device, PlayerService.controlUuid, leaveMessage, 0);
                    service.currentDevice = newHost.device;
                    service.sendCharacteristic(service.currentDevice, PlayerService.controlUuid, PlayerService.joinMessage, 0);
                }
            }

            activity.viewModel.setScore("0");
            activity.viewModel.setRank("0");
            // An empty host name is shown as the unknown host string.
            activity.viewModel.setGameName(newHost.getName().equals("") ? activity.getString(R.string.unknown_host) : newHost.getName());
            activity.updateHostList();
            Log.i("PlayerActivity", "Joining new game via web");
            activity.sendPlayerAction("send_bytes", "", PlayerService.JOIN_MESSAGE, true);
        }
    }
}
