/*
 * Builds one of three preference screens chosen by mode, each with an EU variant used when the
 * static consent information reports consent as obtained. After loading the screen it reads the
 * default shared preferences and shows each stored points value as the first entry of its list. It
 * then attaches change listeners to the two points lists, the consent switch and the buzz tone
 * list. markPaidBuzztones rewrites the labels of two tone entries, adding a price marker unless a
 * matching unlock flag or purchase state is stored.
 */
package app.buzzer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.bribero.ezbuzzer.MainActivity;
import com.bribero.ezbuzzer.R;

import com.google.android.ump.ConsentInformation;
import app.dispatch.DispatchingCallback;
import app.listeners.CallbackAdapter;
import app.listeners.ConsentCallbackHandler;

public class SettingsFragment extends PreferenceFragmentCompat {
    public static final int defaultMode = 0;

    public SharedPreferences prefs;
    /**
     * Only the int constructor sets this; a fragment built with the no-argument constructor keeps
     * 0, which matches none of the branches below, so no preference resource is loaded.
     */
    public int mode;

    public SettingsFragment() {}

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // A null consent object, or any status other than OBTAINED, selects the non-EU layout.
        ConsentInformation consentInformation = MainActivity.consentInformation;
        if (this.mode == 1) {
            int resource = consentInformation != null && consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED ? R.xml.preferences_player_eu : R.xml.preferences_player;
            setPreferencesFromResource(resource, rootKey);
        }
        if (this.mode == 3) {
            int resource = consentInformation != null && consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED ? R.xml.preferences_playerhost_eu : R.xml.preferences_playerhost;
            setPreferencesFromResource(resource, rootKey);
        }
        if (this.mode == 2) {
            int resource = consentInformation != null && consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED ? R.xml.preferences_host_eu : R.xml.preferences_host;
            setPreferencesFromResource(resource, rootKey);
        }
        // prefs is only set while the fragment has an activity; otherwise the points and consent
        // listeners below are not attached.
        if (getActivity() != null) {
            Context context = this.getActivity();
            this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        ListPreference ruleEdit = findPreference(getString(R.string.pref_rightPoints));
        ListPreference wrongEdit = findPreference(getString(R.string.pref_wrongPoints));
        Preference toneChange = (ListPreference) findPreference(getString(R.string.pref_buzztone));
        Preference consentEu = (SwitchPreference) findPreference(getString(R.string.pref_consent));
        markPaidBuzztones();

        if (this.prefs != null) {
            if (ruleEdit != null) {
                String rightPoints = this.prefs.getString(this.getString(R.string.pref_rightValue), getString(R.string.default_right_value));
                // For example, a stored value of "10" gives the entries "10", the new-value label
                // and the ask-me label; the second list below does the same with its own keys.
                ruleEdit.setEntries(new CharSequence[]{rightPoints, this.getString(R.string.new_value), this.getString(R.string.ask_me)});
                ruleEdit.setOnPreferenceChangeListener(new ConsentCallbackHandler(
                        1,
                        this,
                        ruleEdit
                ));
            }

            if (wrongEdit != null) {
                String wrongPoints = this.prefs.getString(this.getString(R.string.pref_wrongValue), getString(R.string.default_wrong_value));
                wrongEdit.setEntries(new CharSequence[]{wrongPoints, this.getString(R.string.new_value), this.getString(R.string.ask_me)});
                wrongEdit.setOnPreferenceChangeListener(new WrongPointsListener(
                        0,
                        this,
                        wrongEdit
                ));
            }

            if (consentEu != null) {
                consentEu.setOnPreferenceChangeListener(new CallbackAdapter(
                        this,
                        3
                ));
            }
        }
        // The tone listener is attached outside the prefs check, so it is set even when prefs is
        // null.
        if (toneChange != null) {
            toneChange.setOnPreferenceChangeListener(new DispatchingCallback(
                    this,
                    6
            ));
        }
    }

    /**
     * Rebuilds each label for the values I101 and I102 from the buzztone_entries resource, so a
     * repeated call never stacks the marker; the resource array is read with the list's own
     * positions, so both must share order and length.
     */
    public final void markPaidBuzztones() {
        ListPreference toneChange = (ListPreference) findPreference(this.getString(R.string.pref_buzztone));

        if (toneChange != null) {
            for (int index = 0; index < toneChange.getEntries().length; index++) {
                if (getResources().getStringArray(R.array.buzztone_entries) == null) {
                    return;
                }
                String entry = getResources().getStringArray(R.array.buzztone_entries)[index];
                if (toneChange.getEntryValues()[index].equals("I101")) {
                    // The marker is added only when the unlock flag is false and the purchase
                    // number, defaulting to 1, is not 2; for example false with 1 gives "Name
                    // ($$)", while true or 2 gives the plain "Name".
                    if (!this.prefs.getBoolean("ezbuzzer_custom_buzz_1", false)
                            && this.prefs.getInt("bmatic.ezbuzzer.KEY_PURCHASE", 1) != 2) {
                        entry += " ($$)";
                        toneChange.getEntries()[index] = entry;
                    } else {
                        toneChange.getEntries()[index] = entry;
                    }
                }
                if (toneChange.getEntryValues()[index].equals("I102")) {
                    if (!this.prefs.getBoolean("ezbuzzer_custom_buzz_2", false)
                            && this.prefs.getInt("bmatic.ezbuzzer.KEY_PURCHASE", 1) != 2) {
                        entry += " ($$)";
                        toneChange.getEntries()[index] = entry;
                    } else {
                        toneChange.getEntries()[index] = entry;
                    }
                }
            }
        }
    }

    public SettingsFragment(int mode) {
        this.mode = mode;
    }
}
