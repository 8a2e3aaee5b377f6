/*
 * Serves two unrelated callbacks, and the meaning of source and target depends on which one fires.
 * For a loaded consent form, source must be a MainActivity and target a SharedPreferences.Editor.
 * For a preference change, source must be a SettingsFragment and target the ListPreference being
 * changed. The consent path records when the form is shown and shows it only while consent is
 * still required. The preference path opens a numeric entry dialog when "2" is picked.
 */
package app.listeners;

import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Log;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.buzzer.RightValueListener;
import app.buzzer.SettingsFragment;
import app.core.EditTextAlert;
import com.bribero.ezbuzzer.MainActivity;
import com.bribero.ezbuzzer.R;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import java.io.Serializable;
import java.util.Date;

public final class ConsentCallbackHandler implements UserMessagingPlatform.OnConsentFormLoadSuccessListener,
        Preference.OnPreferenceChangeListener {

    public final int mode;
    public final Object source;
    public final Object target;

    public ConsentCallbackHandler(int mode, Object source, Object target) {
        this.mode = mode;
        this.source = source;
        this.target = target;
    }

    @Override
    public void onConsentFormLoadSuccess(ConsentForm form) {
        MainActivity activity = (MainActivity) source;
        SharedPreferences.Editor editor = (SharedPreferences.Editor) target;
        if (MainActivity.consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED) {
            return;
        }
        // The time is stored as epoch milliseconds and applied before the finishing check, so it
        // is saved even when the activity is finishing and the form never appears.
        editor.putLong("com.bribero.ezbuzzer.KEY_CONSENT_DATE",
                (new Date()).getTime());
        editor.apply();
        if (!activity.isFinishing()) {
            form.show(activity,
                    new ConsentFormListener(activity));
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        SettingsFragment settingsFragment = (SettingsFragment) source;
        ListPreference listPreference = (ListPreference) target;
        // Values that are not strings, and every choice other than "2", are accepted with no
        // dialog.
        if (!(value instanceof String)) {
            return true;
        }
        if (!((String) value).equals("2")) {
            return true;
        }
        // The old value is read here because returning true lets the preference store "2"
        // afterwards. Both button listeners get this old value.
        String previousValue = listPreference.getValue();
        final EditTextAlert builder = new EditTextAlert(settingsFragment.getActivity(), "");
        builder.setTitle(settingsFragment.getString(R.string.value_right_desc));
        builder.applyInputType(InputType.TYPE_CLASS_NUMBER);
        builder.setPositiveButton(android.R.string.ok, new RightValueListener(
                settingsFragment, builder, listPreference, previousValue));
        builder.setNegativeButton(android.R.string.cancel, new PreferenceDialogListener(
                listPreference, previousValue, builder, 1));
        // An IllegalStateException from show is only logged, and the change is still accepted.
        try {
            builder.show();
        } catch (IllegalStateException exception) {
            Log.i("HostService", "Exception sir!");
        }
        return true;
    }
}
