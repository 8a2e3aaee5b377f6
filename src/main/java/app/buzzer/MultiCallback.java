package app.buzzer;

import android.text.InputType;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.bribero.ezbuzzer.R;

import app.listeners.PreferenceDialogListener;
import app.core.EditTextAlert;

/**
 * What first and second hold depends on which interface method is called; each method casts them
 * to the types it expects.
 */
public final class MultiCallback implements Preference.OnPreferenceChangeListener {
    public final int kind;
    public final Object first, second;

    public MultiCallback(int action, Object model, Object dialog) {
        kind = action;
        first = model;
        second = dialog;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object inputValue) {
        final SettingsFragment fragment = (SettingsFragment) first;
        final ListPreference listPref = (ListPreference) second;

        // only string values can open the value dialog
        if (!(inputValue instanceof String)) {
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
