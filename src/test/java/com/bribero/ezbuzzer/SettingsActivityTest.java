/*
 * Opens SettingsActivity in each of its three menu variants and works the preferences as a user
 * would: it clicks a list preference, picks a row in its dialog, types into the value dialog and
 * presses OK or Cancel, then reads what was written to default shared preferences. open, pick and
 * enterValue each drain the main looper, so a dialog and its result exist before the next step
 * looks for them. The After hook clears the static consent information and stops and drops
 * SoundPlayer's sound thread, because single tests set both.
 */
package com.bribero.ezbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import com.google.android.ump.ConsentInformation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.buzzer.SettingsFragment;
import app.core.SoundPlayer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @After
    public void tearDown() {
        // Static and replaced by the consent test; nulled so later tests do not inherit it.
        MainActivity.consentInformation = null;
        // Stops what the tone preview played, then drops the thread reference so no later test
        // finds this test's thread.
        SoundPlayer.stopSounds();
        SoundPlayer.soundThread = null;
    }

    /** Opens Settings the way the host and player menus do: extra SETTINGS_MENU 1 player, 2 host, 3 host and play. */
    private static SettingsFragment open(int menu) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        intent.putExtra("com.bribero.ezbuzzer.SETTINGS_MENU", menu);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        // The fragment is looked up by container id only after the looper is drained.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static <T extends Preference> T find(SettingsFragment fragment, int key) {
        // Keys live in string resources, so the lookup goes through getString; the generic return
        // lets callers assign to ListPreference without a cast, and a wrong type fails at that
        // assignment.
        return fragment.findPreference(fragment.getString(key));
    }

    /** Taps a list preference and picks the entry at index from its dialog. */
    private static void pick(ListPreference preference, int index) {
        preference.performClick();
        idle();
        // The list dialog is taken to be the latest one shown.
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        // Passing index as both position and id picks that row as a tap would.
        list.getListView().performItemClick(null, index, index);
        idle();
    }

    /** Types text into the open value dialog and presses its OK button. */
    private static void enterValue(String text) {
        // Relies on the latest dialog being the value dialog that holds edtInput.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtInput)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void eachVariantShowsItsOwnSettings() {
        // Variant 1 has buzz tone and BT power but not right points; variant 2 has right points
        // but neither connection strength nor consent, since consentInformation is null here;
        // variant 3 has both right points and connection strength.
        SettingsFragment player = open(1);
        assertNotNull(find(player, R.string.pref_buzztone));
        assertNotNull(find(player, R.string.pref_btPower));
        assertNull(find(player, R.string.pref_rightPoints));
        SettingsFragment host = open(2);
        assertNotNull(find(host, R.string.pref_rightPoints));
        assertNull(find(host, R.string.pref_connstrength));
        assertNull(find(host, R.string.pref_consent));
        SettingsFragment playerHost = open(3);
        assertNotNull(find(playerHost, R.string.pref_rightPoints));
        assertNotNull(find(playerHost, R.string.pref_connstrength));
        // Opening Settings stores the defaults the code itself assumes.
        assertEquals("1", prefs().getString(host.getString(R.string.pref_rightPoints), null));
        // Read with false as the default, so a true result means the value was actually stored.
        assertTrue(prefs().getBoolean(host.getString(R.string.pref_keep_player_score), false));
    }

    @Test
    public void customRightValueIsStoredThroughItsDialog() {
        SettingsFragment host = open(2);
        ListPreference right = find(host, R.string.pref_rightPoints);
        // Row 1 opens the value dialog; entering 7 stores "7" under pref_rightValue, leaves the
        // list value at "1" and relabels entry 0 as "7".
        pick(right, 1);
        enterValue("7");
        assertEquals("7", prefs().getString(host.getString(R.string.pref_rightValue), null));
        assertEquals("1", right.getValue());
        assertEquals("7", right.getEntries()[0].toString());
    }

    @Test
    public void cancellingTheValueDialogKeepsTheEarlierChoice() {
        SettingsFragment host = open(2);
        ListPreference right = find(host, R.string.pref_rightPoints);
        // Row 2 stores "3" first; row 1 then opens the value dialog, and Cancel must leave "3" in
        // place and store no custom value.
        pick(right, 2);
        pick(right, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("3", prefs().getString(host.getString(R.string.pref_rightPoints), null));
        assertNull(prefs().getString(host.getString(R.string.pref_rightValue), null));
    }

    @Test
    public void wrongValueDialogRejectsTextAndStoresNumbersAsLosses() {
        SettingsFragment playerHost = open(3);
        ListPreference wrong = find(playerHost, R.string.pref_wrongPoints);
        pick(wrong, 1);
        // Text is refused: the list value stays "1" and no wrong value is stored.
        enterValue("abc");
        assertEquals("1", wrong.getValue());
        assertNull(prefs().getString(playerHost.getString(R.string.pref_wrongValue), null));
        pick(wrong, 1);
        // A number is stored negated, so entering 5 stores "-5", while pref_wrongPoints holds "1".
        enterValue("5");
        assertEquals("-5", prefs().getString(playerHost.getString(R.string.pref_wrongValue), null));
        assertEquals("1", prefs().getString(playerHost.getString(R.string.pref_wrongPoints), null));
    }

    @Test
    public void buzzToneIsPreviewedAndStored() {
        SettingsFragment player = open(1);
        // Sounds are loaded before the pick so the preview has something to play; row 2 stores
        // "I3" and leaves lastSound as the buzz3 object itself.
        SoundPlayer.initSounds(player.requireActivity());
        ListPreference tone = find(player, R.string.pref_buzztone);
        pick(tone, 2);
        assertEquals("I3", prefs().getString(player.getString(R.string.pref_buzztone), null));
        assertSame(SoundPlayer.buzz3, SoundPlayer.lastSound);
    }

    @Test
    public void paidTonesAreMarkedUntilBought() {
        // Entry 7 carries the ($$) mark until ezbuzzer_custom_buzz_1 is true; the test reopens
        // Settings to see the change, and entry 8 stays marked.
        ListPreference tone = find(open(1), R.string.pref_buzztone);
        assertEquals("Fart ($$)", tone.getEntries()[7].toString());
        prefs().edit().putBoolean("ezbuzzer_custom_buzz_1", true).commit();
        tone = find(open(1), R.string.pref_buzztone);
        assertEquals("Fart", tone.getEntries()[7].toString());
        assertEquals("Fart 2 ($$)", tone.getEntries()[8].toString());
    }

    @Test
    public void toggleIsStored() {
        SettingsFragment host = open(2);
        // One click turns the switch on; reading with default false shows true was written.
        find(host, R.string.pref_lockWrongPlayer).performClick();
        assertTrue(prefs().getBoolean(host.getString(R.string.pref_lockWrongPlayer), false));
    }

    @Test
    public void consentSwitchOfTheEuVariantResetsConsent() {
        // A ConsentInformation whose update request does nothing, whose status is OBTAINED and
        // which has no form; with it set, the consent switch appears in the host variant.
        MainActivity.consentInformation = new ConsentInformation() {
            public void requestConsentInfoUpdate(android.app.Activity activity,
                    com.google.android.ump.ConsentRequestParameters params,
                    OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
            }

            public int getConsentStatus() {
                return ConsentStatus.OBTAINED;
            }

            public boolean isConsentFormAvailable() {
                return false;
            }

            public void reset() {
            }
        };
        SettingsFragment host = open(2);
        // The click shows a dialog with the consent_dialog text and stores false; reading with
        // default true proves false was written.
        find(host, R.string.pref_consent).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(host.getString(R.string.consent_dialog),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(prefs().getBoolean(host.getString(R.string.pref_consent), true));
    }
}
