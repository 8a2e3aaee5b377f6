/*
 * Positive-button handler for EditTextAlert dialogs. Type 0 applies a typed score to a player and
 * refreshes the host screen. Any other type stores a string in a ListPreference and closes the
 * dialog. Both paths hide the soft keyboard.
 */
package app.listeners;

import android.content.DialogInterface;

import androidx.preference.ListPreference;

import app.core.EditTextAlert;

import ble.gatt.GattConnection;

import com.bribero.ezbuzzer.HostActivity;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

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
                int score = player.score;
                try {
                    // Non-numeric, empty or null input makes parsing throw, so the score stays as
                    // it was; for example "12" sets 12, while "abc" keeps the old value.
                    score = Integer.parseInt(dialog.getInputText());
                } catch (Exception e) {
                    // Keep the previous score if the input is not a number
                }
                player.score = score;
                boolean matched = false;
                // For a team the score is also written as teamScore to the entries the loop
                // matches, and the host row is redrawn.
                if (player.playerType == 1) {
                    for (GattConnection other : activity.gameState.players) {
                        if (other.playerType == 1) {
                            matched = other.equals(player);
                        }
                        if (matched) {
                            other.teamScore = score;
                            activity.playerAdapter.notifyItemChanged(activity.playerAdapter.indexOfPlayer(other));
                        }
                    }
                    activity.updateHeaderLabels(activity.playerAdapter.getHostScore(), activity.playerAdapter.getHostRank());
                }
                // A player whose key bytes equal the UTF-8 bytes of the host key string is the
                // host. The host's score is shown in the header labels rather than in a list row,
                // so the adapter is notified only for other players.
                if (Arrays.equals(player.keyBytes, "com.bribero.ezbuzzer.PlayerHost".getBytes(StandardCharsets.UTF_8))) {
                    activity.updateHeaderLabels(String.valueOf(score), activity.playerAdapter.getHostRank());
                } else {
                    activity.playerAdapter.notifyItemChanged(activity.playerAdapter.indexOfPlayer(player));
                }
                dialog.hideKeyboard();
                return;
            }
            default: {
                // Any type other than 0 expects target to be a ListPreference and value to be a
                // String, and the casts fail otherwise.
                ListPreference preference = (ListPreference) target;
                String newValue = (String) value;
                preference.setValue(newValue);
                dialog.hideKeyboard();
                // Cancelling here closes the dialog once the new value is stored.
                dialogInterface.cancel();
                return;
            }
        }
    }
}
