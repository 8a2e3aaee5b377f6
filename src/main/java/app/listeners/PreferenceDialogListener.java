/*
 * Applies a dialog's result to its target: by default it sets a ListPreference to a fixed value,
 * and for kind 0 it renames a player entry and puts it into the host's list. target and value are
 * cast per kind, so their types must match the kind passed in.
 */
package app.listeners;

import android.content.DialogInterface;

import androidx.preference.ListPreference;

import app.core.EditTextAlert;
import ble.gatt.GattConnection;
import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerListAdapter;

import java.io.Serializable;
import java.util.Arrays;

public final class PreferenceDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    /**
     * Declared Serializable so it can carry either a String for the default kind or a
     * GattConnection for kind 0.
     */
    public final Serializable value;
    public final EditTextAlert holder;

    public PreferenceDialogListener(Object target, Serializable value, EditTextAlert holder, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.holder = holder;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            default: {
                ListPreference listPreference = (ListPreference) this.target;
                String newValue = (String) this.value;

                EditTextAlert editTextAlert = this.holder;
                // The value given at construction is written, not the typed text; the alert is
                // used only to hide its keyboard.
                listPreference.setValue(newValue);

                editTextAlert.hideKeyboard();
                dialog.cancel();
            }
            break;
            case 0: {
                HostActivity hActivity = (HostActivity) this.target;
                GattConnection setPlayer = (GattConnection) this.value;
                EditTextAlert editTextAlert = this.holder;
                hActivity.getClass();

                // The name is set on the passed object first, so every replaced list slot refers
                // to this same updated object.
                setPlayer.name = editTextAlert.getInputText();
                editTextAlert.hideKeyboard();
                // replace every stored entry with the same key and refresh its row
                PlayerListAdapter adapter = hActivity.playerAdapter;
                for (int index = 0; index < adapter.gameState.getPlayerCount(); index++) {
                    GattConnection entry = adapter.gameState.getPlayer(index);
                    // Keys are compared by content with Arrays.equals, so each index with an equal
                    // key is replaced and refreshed, e.g. two entries sharing a key both become
                    // setPlayer.
                    if (Arrays.equals(setPlayer.keyBytes, entry.keyBytes)) {
                        adapter.gameState.players.set(index, setPlayer);
                        adapter.notifyItemChanged(index);
                    }
                }
            }
            break;
        }
    }
}
