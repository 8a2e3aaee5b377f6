/*
 * Confirms a number typed into an EditTextAlert for the list preference backed by
 * pref_rightPoints. A whole number with magnitude up to 99999 is saved exactly as typed under
 * pref_rightValue, and both the stored preference and the list are set to "1". The list's first
 * entry is then replaced by the new number. Any other input restores the list's earlier value. In
 * both cases the keyboard is hidden and the dialog cancelled.
 */
package app.buzzer;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.ListPreference;

import com.bribero.ezbuzzer.R;

import app.core.EditTextAlert;

public final class RightValueListener implements DialogInterface.OnClickListener {
    public final SettingsFragment settings;
    public final EditTextAlert alert;
    public final ListPreference pointsPreference;
    public final String previousValue;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // accept only whole numbers whose magnitude is at most 99999
        String input = this.alert.getInputText();
        boolean valid;
        try {
            int parsed = Integer.parseInt(input);
            if (parsed < 0) {
                parsed *= -1;
            }
            // The sign is dropped before the range check, so "-250" and "250" both pass, "100000"
            // fails, and non-numeric text such as "12a" throws and is rejected.
            valid = -1 < parsed && parsed <= 99999;
        } catch (Exception e) {
            valid = false;
        }
        if (valid) {
            SharedPreferences.Editor editor = this.settings.prefs.edit();
            // The raw input text is stored, not the parsed number, so "-5" or "007" is saved as
            // typed.
            editor.putString(this.settings.getString(R.string.pref_rightValue), this.alert.getInputText());
            editor.putString(this.settings.getString(R.string.pref_rightPoints), "1");
            editor.apply();
            this.pointsPreference.setValue("1");
            this.pointsPreference.setEntries(new CharSequence[]{this.alert.getInputText(),
                    this.settings.getString(R.string.new_value), this.settings.getString(R.string.ask_me)});
        } else {
            this.pointsPreference.setValue(this.previousValue);
        }
        this.alert.hideKeyboard();
        dialog.cancel();
    }

    /**
     * previousValue is the list preference's value before the dialog opened.
     */
    public RightValueListener(SettingsFragment settings, EditTextAlert alert,
            ListPreference pointsPreference, String previousValue) {
        this.settings = settings;
        this.alert = alert;
        this.pointsPreference = pointsPreference;
        this.previousValue = previousValue;
    }
}
