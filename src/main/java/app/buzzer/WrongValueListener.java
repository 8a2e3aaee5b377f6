/*
 * Accepts a whole number with magnitude up to 99999 typed into an EditTextAlert for the list
 * backed by pref_wrongPoints, and stores it as zero or negative under pref_wrongValue. It sets the
 * preference and the list to "1" and shows the stored number as the list's first entry. Any other
 * input restores the list's earlier value. The keyboard is hidden and the dialog cancelled in both
 * cases.
 */
package app.buzzer;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.ListPreference;

import com.bribero.ezbuzzer.R;

import app.core.EditTextAlert;

public final class WrongValueListener implements DialogInterface.OnClickListener {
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
            // The sign is removed first, so "-40" and "40" pass, "100000" fails, and "4x" throws
            // and is rejected.
            valid = -1 < parsed && parsed <= 99999;
        } catch (Exception e) {
            valid = false;
        }
        if (valid) {
            // a wrong answer is always stored as a value of zero or less
            String value = this.alert.getInputText();
            try {
                int parsed = Integer.parseInt(value);
                // Examples: "5" becomes "-5", "-5" stays "-5" and "0" stays "0"; "007" becomes
                // "-7", so typed formatting is not kept.
                value = String.valueOf(parsed > 0 ? parsed * -1 : parsed);
            } catch (Exception e) {
                Log.e("Settings", e.toString());
            }
            SharedPreferences.Editor editor = this.settings.prefs.edit();
            editor.putString(this.settings.getString(R.string.pref_wrongValue), value);
            editor.putString(this.settings.getString(R.string.pref_wrongPoints), "1");
            editor.apply();
            this.pointsPreference.setValue("1");
            // Unlike the raw text shown by RightValueListener, this list shows the normalized
            // value.
            this.pointsPreference.setEntries(new CharSequence[]{value, this.settings.getString(R.string.new_value),
                    this.settings.getString(R.string.ask_me)});
        } else {
            // Rejected input puts the previous value back in the list preference.
            this.pointsPreference.setValue(this.previousValue);
        }
        this.alert.hideKeyboard();
        dialog.cancel();
    }

    /**
     * previousValue is the list preference's value before the dialog opened.
     */
    public WrongValueListener(SettingsFragment settings, EditTextAlert alert, ListPreference pointsPreference,
            String previousValue) {
        this.settings = settings;
        this.alert = alert;
        this.pointsPreference = pointsPreference;
        this.previousValue = previousValue;
    }
}
