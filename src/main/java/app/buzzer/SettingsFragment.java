package app.buzzer;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.bribero.ezbuzzer.MainActivity;
import com.bribero.ezbuzzer.R;

import app.consent.ConsentManager;
import app.dispatch.DispatchingCallback;
import app.listeners.ConsentResetListener;
import app.listeners.RuleChangeListener;

public class SettingsFragment extends androidx.preference.b_2 {
    public static final int defaultMode = 0;

    public SharedPreferences prefs;
    public int mode;

    public SettingsFragment() {}

    @Override
    public final void e(String rootKey) {
        ConsentManager consentInformation = MainActivity.consentInformation;
        if (this.mode == 1) {
            int resource = consentInformation != null && consentInformation.getConsentStatus() == 3 ? R.xml.preferences_player_eu : R.xml.preferences_player;
            f(resource, rootKey);
        }
        if (this.mode == 3) {
            int resource = consentInformation != null && consentInformation.getConsentStatus() == 3 ? R.xml.preferences_playerhost_eu : R.xml.preferences_playerhost;
            f(resource, rootKey);
        }
        if (this.mode == 2) {
            int resource = consentInformation != null && consentInformation.getConsentStatus() == 3 ? R.xml.preferences_host_eu : R.xml.preferences_host;
            f(resource, rootKey);
        }
        // prefs stays null when no activity is attached. The block below then installs no rule,
        // wrong-points or consent listeners, but the buzz tone listener is still installed.
        if (getActivity() != null) {
            Context context = this.getActivity();
            this.prefs = context.getSharedPreferences(androidx.preference.e.a(context), 0);
        }

        ListPreference ruleEdit = (ListPreference) b(getString(R.string.pref_rightPoints));
        ListPreference wrongEdit = (ListPreference) b(getString(R.string.pref_wrongPoints));
        Preference toneChange = (ListPreference) b(getString(R.string.pref_buzztone));
        Preference consentEu = (SwitchPreference) b(getString(R.string.pref_consent));
        markPaidBuzztones();

        if (this.prefs != null) {
            if (ruleEdit != null) {
                // The stored value, or the resource default when none is saved, becomes the first
                // entry, ahead of the new-value and ask-me labels.
                String rightPoints = this.prefs.getString(this.getString(R.string.pref_rightValue), getString(R.string.default_right_value));
                ((ListPreference) ruleEdit).z(new CharSequence[]{rightPoints, this.getString(R.string.new_value), this.getString(R.string.ask_me)});
                ruleEdit.e = new RuleChangeListener(
                        1,
                        this,
                        ruleEdit
                );
            }

            if (wrongEdit != null) {
                String wrongPoints = this.prefs.getString(this.getString(R.string.pref_wrongValue), getString(R.string.default_wrong_value));
                ((ListPreference) wrongEdit).z(new CharSequence[]{wrongPoints, this.getString(R.string.new_value), this.getString(R.string.ask_me)});
                wrongEdit.e = new ToneChangeListener(
                        0,
                        this,
                        wrongEdit
                );
            }

            if (consentEu != null) {
                consentEu.e = new ConsentResetListener(
                        this,
                        3
                );
            }
        }
        if (toneChange != null) {
            toneChange.e = new DispatchingCallback(
                    this,
                    6
            );
        }
    }

    /**
     * Each tone label is rebuilt from buzztone_entries on every call, so " ($$)" is never appended
     * twice.
     */
    public final void markPaidBuzztones() {
        ListPreference toneChange = (ListPreference) b(this.getString(R.string.pref_buzztone));

        if (toneChange != null) {
            // Labels are indexed in step with buzztone_entries, so the list must be no longer than
            // that array.
            for (int index = 0; index < toneChange.T.length; index++) {
                if (getResources().getStringArray(R.array.buzztone_entries) == null) {
                    return;
                }
                String entry = getResources().getStringArray(R.array.buzztone_entries)[index];
                // The I101 and I102 tones get the suffix unless their custom buzz flag is set or
                // the stored purchase value is 2. A missing purchase value counts as 1.
                if (toneChange.U[index].equals("I101")) {
                    if (!this.prefs.getBoolean("ezbuzzer_custom_buzz_1", false)
                            && this.prefs.getInt("bmatic.ezbuzzer.KEY_PURCHASE", 1) != 2) {
                        entry += " ($$)";
                        toneChange.T[index] = entry;
                    } else {
                        toneChange.T[index] = entry;
                    }
                }
                if (toneChange.U[index].equals("I102")) {
                    if (!this.prefs.getBoolean("ezbuzzer_custom_buzz_2", false)
                            && this.prefs.getInt("bmatic.ezbuzzer.KEY_PURCHASE", 1) != 2) {
                        entry += " ($$)";
                        toneChange.T[index] = entry;
                    } else {
                        toneChange.T[index] = entry;
                    }
                }
            }
        }
    }

    public SettingsFragment(int mode) {
        this.mode = mode;
    }
}
