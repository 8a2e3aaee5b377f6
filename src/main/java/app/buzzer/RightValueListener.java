package app.buzzer;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.ListPreference;

import com.bribero.ezbuzzer.R;

import app.core.EditTextAlert;

public final class RightValueListener implements DialogInterface.OnClickListener {
    public final SettingsFragment settings;
    public final EditTextAlert store;
    public final ListPreference pointsPreference;
    public final String defaultValue;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // accept only whole numbers whose magnitude is at most 99999
        String input = this.store.getInputText();
        // This is the same check as in the wrong-answer dialog. Integer.MIN_VALUE stays negative
        // when negated and fails, and unparseable text is rejected.
        boolean valid;
        try {
            int parsed = Integer.parseInt(input);
            if (parsed < 0) {
                parsed *= -1;
            }
            valid = -1 < parsed && parsed <= 99999;
        } catch (Exception e) {
            valid = false;
        }
        if (valid) {
            SharedPreferences.Editor editor = this.settings.prefs.edit();
            // The text is saved as typed, with no sign change, so "-5" is stored as "-5".
            editor.putString(this.settings.getString(R.string.pref_rightValue), this.store.getInputText());
            editor.putString(this.settings.getString(R.string.pref_rightPoints), "1");
            editor.apply();
            this.pointsPreference.setValue("1");
            // The saved text leads the three entries, followed by the new-value and ask-me labels.
            this.pointsPreference.setEntries(new CharSequence[]{this.store.getInputText(),
                    this.settings.getString(R.string.new_value), this.settings.getString(R.string.ask_me)});
        } else {
            this.pointsPreference.setValue(this.defaultValue);
        }
        this.store.hideKeyboard();
        dialog.cancel();
    }

    /**
     * Parameter names are shuffled against the fields. Assignment goes by position: fragment,
     * alert, list, then default string.
     */
    public RightValueListener(SettingsFragment store, EditTextAlert pointsPreference,
            ListPreference points, String dialog) {
        this.settings = store;
        this.store = pointsPreference;
        this.pointsPreference = points;
        this.defaultValue = dialog;
    }
}
