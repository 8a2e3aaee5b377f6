/*
 * Applies the confirmed value of a dialog for one of four screens chosen by kind, casting activity
 * and holder to the types that kind expects. Kind 0 stores the host's game name and starts the
 * permission check and bind, kind 1 removes a player entry after confirmation, kind 2 stores the
 * player's own name and starts the Bluetooth search, and any other kind sets the seconds of a
 * timer. Names are written both to the screen and to SharedPreferences with apply, which saves in
 * the background.
 */
package app.listeners;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import app.core.EditTextAlert;
import app.buzzer.TimerFragment;
import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.services.HostService;
import com.bribero.ezbuzzer.services.PlayerService;

// Handles dialog button clicks; kind selects which dialog this listener serves
public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Cast per kind: TimerFragment for the default branch, PlayerActivity for kind 2 and
     * HostActivity for kinds 0 and 1.
     */
    public final Object activity;
    /**
     * An EditTextAlert for every kind except 1, where it is the GattConnection to remove.
     */
    public final Object holder;

    public DialogChoiceListener(int kind, Object activity, Object holder) {
        this.kind = kind;
        this.activity = activity;
        this.holder = holder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            default: {
                TimerFragment fragment = (TimerFragment) this.activity;
                EditTextAlert editTextAlert = (EditTextAlert) this.holder;

                // Minutes come from the first two characters of the current timer text, so it must
                // begin with two digits as in "05:30"; the typed value replaces only the seconds.
                int minutes = Integer.parseInt(fragment.timerText.getText().toString().substring(0, 2));
                int seconds = 0;
                try {
                    // Input that is not a number leaves seconds at 0, so typing "abc" over "05:30"
                    // gives "05:00".
                    seconds = Integer.parseInt(editTextAlert.getInputText());
                } catch (Exception ex) {
                    Log.i(TimerFragment.TAG, "Conversion failure");
                }

                // A value of 60 or more carries one minute, e.g. 75 seconds on "05:xx" gives
                // "06:15"; after the carry minutes are capped at 99, so 99 minutes and 61 seconds
                // gives "99:01".
                if (seconds > 59) {
                    minutes++;
                    seconds = seconds - 60;
                    if (minutes > 99) {
                        minutes = 99;
                    }
                }

                // Each part is zero-padded to two digits, e.g. 5 minutes and 7 seconds become
                // "05:07".
                String timerString = "";

                if (minutes < 10)
                    timerString += "0" + minutes;
                else
                    timerString += String.valueOf(minutes);

                timerString += ":";

                if (seconds < 10)
                    timerString += "0" + seconds;
                else
                    timerString += String.valueOf(seconds);

                fragment.timerText.setText(timerString);
                fragment.saveTimerStart();

                editTextAlert.hideKeyboard();
                dialog.cancel();
            }
            break;
            case 2: {
                PlayerActivity pActivity = (PlayerActivity) this.activity;
                EditTextAlert editTextAlert = (EditTextAlert) this.holder;

                // The same input is shown through viewModel.playerName and stored under the
                // user_name preference key.
                pActivity.viewModel.playerName.set(editTextAlert.getInputText());
                SharedPreferences.Editor editor = pActivity.preferences.edit();
                editor.putString("com.bribero.ezbuzzer.user_name", editTextAlert.getInputText());
                editor.apply();

                editTextAlert.hideKeyboard();
                // The keyboard is hidden before the search starts, and the dialog is cancelled
                // last.
                pActivity.startBluetoothSearch();
                dialog.cancel();
            }
            break;
            case 0: {
                HostActivity hActivity = (HostActivity) this.activity;
                EditTextAlert editTextAlert = (EditTextAlert) this.holder;

                // The name is shown and stored under the game_name key before
                // checkPermissionsAndBind runs.
                hActivity.gameNameText.setText(editTextAlert.getInputText());
                //update shared preference with value used
                SharedPreferences.Editor editor = hActivity.preferences.edit();
                editor.putString("com.bribero.ezbuzzer.game_name", editTextAlert.getInputText());
                editor.apply();
                hActivity.checkPermissionsAndBind();
                editTextAlert.hideKeyboard();
                dialog.cancel();
            }
            break;
            case 1: {
                HostActivity hActivity = (HostActivity) this.activity;
                // playerType values other than 0 and 1 leave the entry untouched.
                ble.gatt.GattConnection connectionToRemove = (ble.gatt.GattConnection) this.holder;
                // With playerType 0 the entry goes through transitionTo(12). If it has a device,
                // the other state-12 entry on that device is handled before removal.
                if (connectionToRemove.playerType == 0) {
                    connectionToRemove.transitionTo(12);
                    BluetoothDevice deviceToRemove = connectionToRemove.bluetoothDevice;
                    // If there is no device, nothing is removed on the playerType 0 path.
                    if (deviceToRemove != null) {
                        // A null hostService skips the packet step, but the entry is still removed
                        // from the adapter below.
                        if (hActivity.hostService != null) {
                            // last entry in state 12 on the same device
                            ble.gatt.GattConnection replacement = null;
                            // The loop keeps overwriting replacement, so only the last matching
                            // entry in the map's iteration order gets the removal packet.
                            for (ble.gatt.GattConnection p : hActivity.hostService.players.values()) {
                                if (p.state == 12 && deviceToRemove.equals(p.bluetoothDevice)) {
                                    replacement = p;
                                }
                            }
                            if (replacement != null) {
                                replacement.appendTrace("OS");
                                replacement.transitionTo(12);
                                hActivity.hostService.sendPacket(replacement, 1, PlayerService.PLAYER_SERVICE_UUID, null, HostService.REM_TAG);
                                replacement.updateMode(false);
                            }
                        }
                        // remove from app logic
                        hActivity.playerAdapter.removePlayer(connectionToRemove.keyBytes);
                    }
                }
                // With playerType 1 the entry is removed straight away, with no transition and no
                // packet.
                if (connectionToRemove.playerType == 1) {
                    // remove from app logic
                    hActivity.playerAdapter.removePlayer(connectionToRemove.keyBytes);
                }
            }
            break;
        }
    }
}
