/*
 * Robolectric tests of the main menu. They check the labels on the three role buttons and that
 * consent at launch ends as not required, with no dialog and no interstitial loaded. They also
 * check that the settings menu opened with extra 3 then has no consent preference, and that the
 * copy-link button fills the clipboard and shows a toast. Each test builds its own MainActivity.
 */
package com.bribero.ezbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.google.android.ump.ConsentInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.buzzer.SettingsFragment;
import app.core.InterstitialAdManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheRoleButtons() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Host a game", ((Button) activity.findViewById(R.id.btnHost)).getText().toString());
        assertEquals("Join as player", ((Button) activity.findViewById(R.id.btnJoin)).getText().toString());
        assertEquals("Host and play", ((Button) activity.findViewById(R.id.btnHostPlay)).getText().toString());
        assertTrue(activity.findViewById(R.id.btnHost).isShown());
    }

    @Test
    public void consentAtLaunchNeedsNoFormAndSettingsAreNotTheEuOnes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Consent results are delivered through the main looper, so it is run empty before the
        // status and the dialog are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConsentInformation.ConsentStatus.NOT_REQUIRED, MainActivity.consentInformation.getConsentStatus());
        assertNull(ShadowDialog.getLatestDialog());
        // Consent settled, the interstitials were requested and none came.
        assertFalse(InterstitialAdManager.primaryLoading);
        assertNull(InterstitialAdManager.primaryAd);
        // Menu 3 is passed the same way the app's own settings intents pass it; the looper is run
        // again so the settings fragment gets its preferences.
        Intent intent = new Intent(activity, SettingsActivity.class).putExtra("com.bribero.ezbuzzer.SETTINGS_MENU", 3);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
        // findPreference gives null when no preference with that key is present, so this asserts
        // the consent entry is left out of the menu.
        assertNull(fragment.findPreference(fragment.getString(R.string.pref_consent)));
    }

    @Test
    public void copyLinkPutsTheLinkOnTheClipboard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnCopyLink).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The whole text of the first clip item is compared, so any extra characters fail the
        // test.
        assertEquals("https://apps.example/app/id0000000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast());
    }
}
