/*
 * Reacts when the wrong-points list preference changes: choosing entry "2" opens a number dialog
 * for a custom value. Its OK and Cancel buttons have separate listeners, and both are given the
 * old value. The change itself is always accepted by returning true, so the list keeps the new
 * choice while the dialog is still open.
 */
package app.buzzer;

import android.text.InputType;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.bribero.ezbuzzer.R;

import app.listeners.PreferenceDialogListener;
import app.core.EditTextAlert;

/**
 * settings is the SettingsFragment and listPreference the wrong-points list preference.
 */
public final class WrongPointsListener implements Preference.OnPreferenceChangeListener {
    public final int kind;
    public final Object settings, listPreference;

    public WrongPointsListener(int kind, Object settings, Object listPreference) {
        this.kind = kind;
        this.settings = settings;
        this.listPreference = listPreference;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object inputValue) {
        final SettingsFragment fragment = (SettingsFragment) settings;
        final ListPreference listPref = (ListPreference) listPreference;

        // only string values can open the value dialog
        if (!(inputValue instanceof String)) {
            // Non-string values are accepted unchanged, and no dialog opens.
            return true;
        }

        // if they want to input a wrong value . . .
        if (((String) inputValue).equals("2")) {

            // launch dialog to update the value
            final String oldValue = listPref.getValue();
            final EditTextAlert dialog = new EditTextAlert(fragment.getActivity(), "");

            dialog.setTitle(fragment.getString(R.string.value_wrong_desc));
            // Signed input is allowed here, unlike the unsigned value dialog on the buzz screen.
            dialog.applyInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            dialog.setPositiveButton(android.R.string.ok, new WrongValueListener(fragment, dialog, listPref, oldValue));
            dialog.setNegativeButton(android.R.string.cancel, new PreferenceDialogListener(listPref, oldValue, dialog, 1));

            // If show() throws IllegalStateException, it is logged and no dialog appears, rather
            // than the preference callback failing.
            try {
                dialog.show();
            } catch (IllegalStateException exception) {
                Log.i("HostService", "Exception sir!");
            }
        }
        return true;
    }
}
