package app.listeners;

import android.content.DialogInterface;

import androidx.preference.ListPreference;

import app.core.EditTextAlert;
import app.buzzer.SettingsFragment;

import ble.gatt.GattConnection;

import com.bribero.ezbuzzer.HostActivity;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * OK handler for text-entry dialogs. Type 0 sets a player's score on the host, and any other type
 * sets a list preference value.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final EditTextAlert dialog;
    public final Serializable value;
    public final int type;
    public final Object target;

    public ConfirmClickListener(Object target, Serializable value, EditTextAlert dialog, int type) {
        this.type = type;
        this.target = target;
        this.value = value;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (type) {
            case 0: {
                HostActivity activity = (HostActivity) target;
                GattConnection player = (GattConnection) value;
                byte[] address = HostActivity.localAddress;
                int score = player.score;
                // Input such as "abc" or "" leaves the previous score in place.
                try {
                    score = Integer.parseInt(dialog.getText());
                } catch (Exception e) {
                    // Keep the previous score if the input is not a number
                }
                player.score = score;
                boolean matched = false;
                // In group 1 the score is also written as groupScore to the entries the loop
                // matches, and the host row is redrawn.
                if (player.group == 1) {
                    for (GattConnection other : activity.viewModel.players) {
                        if (other.group == 1) {
                            matched = other.equals(player);
                        }
                        if (matched) {
                            other.groupScore = score;
                            activity.updatePlayer(other.address);
                        }
                    }
                    activity.updateHostPlayer(activity.hostInfo.getScore(), activity.hostInfo.getName());
                }
                // The host's own entry is recognised by these fixed identifier bytes and is
                // redrawn through the host row, not the player list.
                if (Arrays.equals(player.identifier, "com.bribero.ezbuzzer.PlayerHost".getBytes(StandardCharsets.UTF_8))) {
                    activity.updateHostPlayer(String.valueOf(score), activity.hostInfo.getName());
                } else {
                    activity.updatePlayer(player.address);
                }
                // hostInfo is saved after every edit.
                activity.hostInfo.save();
                dialog.hideKeyboard();
                return;
            }
            default: {
                ListPreference preference = (ListPreference) target;
                String newValue = (String) value;
                int count = SettingsFragment.instanceCount;
                // The chosen value is applied first, then the dialog is cancelled.
                preference.setValue(newValue);
                dialog.hideKeyboard();
                dialogInterface.cancel();
                return;
            }
        }
    }
}
