/*
 * Drives the purchase and ad paths by building real activities, clicking their buttons and menu
 * items, and draining the main looper with idle(). Each test then checks shared preferences, view
 * visibility, log lines and dialogs. Owned purchases go into a static list in BillingClient; the
 * After hook empties that list and resets the static PlayerService.isRunning flag, so no test
 * inherits another's state. joinPlayer builds the shared starting point: a saved name, granted
 * Bluetooth permissions, an enabled adapter, a bound PlayerService, the player screen opened from
 * MainActivity's Join button, and one host record placed straight into the service's device map.
 */
package com.bribero.ezbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.bribero.ezbuzzer.services.HostService;
import com.bribero.ezbuzzer.services.PlayerService;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.buzzer.PlayerFragment;
import app.core.InterstitialAdManager;
import ble.gatt.DeviceRecord;

/** Upgrades, restoring and cancelling purchases, and the interstitial ads, against the unpaid, ad-less stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
    /**
     * JSON form of an owned, not yet acknowledged remove-ads purchase, used by the restore and
     * cancel tests.
     */
    private static final String OWNED_REMOVE_ADS =
            "{\"productId\":\"ezbuzzer_remove_ads\",\"purchaseToken\":\"token\",\"acknowledged\":false}";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can put host records into its maps and call notifyActivity on the instance the
     * screen is bound to.
     */
    private PlayerService service;
    /**
     * Kept so the restore test can pause and resume the same player screen.
     */
    private ActivityController<PlayerActivity> controller;

    @After
    public void tearDown() {
        // Owned purchases live in static state, so without this one test's purchase would unlock
        // the next test's screens.
        BillingClient.clearOwnedPurchasesForTest();
        PlayerService.isRunning = false;
    }

    private static void idle() {
        // Dialogs, billing results and fragment work are posted to the paused main looper and only
        // run once it is drained.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static boolean logged(String tag, String message) {
        // Matches the whole message exactly, not a substring, against every entry logged under the
        // tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    /** Taps "Join as player" (name saved, permissions granted) and starts the screen it opens, joined to one host. */
    private PlayerActivity joinPlayer() {
        prefs().edit().putString("com.bribero.ezbuzzer.user_name", "Ann").commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.buildService(PlayerService.class).create().get();
        // Binding the service's own binder makes the activity's bindService return this very
        // instance, so the records the method adds later are the ones the screen sees.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnJoin).performClick();
        idle();
        // The intent MainActivity started is replayed into PlayerActivity, so the screen gets the
        // extras the click put in; setup runs it through create, start and resume.
        controller = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle();
        // One host record is built by hand and set as current with mode 0, skipping any scan; its
        // address field is set to match the map key.
        DeviceRecord host = new DeviceRecord(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        host.address = "00:11:22:33:44:55";
        host.mode = 0;
        service.devices.put(host.address, host);
        service.currentDevice = host.device;
        return controller.get();
    }

    @Test
    public void upgradeOfferLeadsToARefusedPurchaseAndStaysUnpaid() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnPro).performClick();
        idle();
        // The neutral and positive buttons of the offer dialog carry the two product titles.
        assertEquals("ezbuzzer remove ads", HostScreen.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        Button goPro = HostScreen.dialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("ezbuzzer pro premium", goPro.getText().toString());
        // Buying fails here; the logged error and the Pro button still being visible show that
        // nothing was unlocked.
        goPro.performClick();
        idle();
        assertTrue(logged("", "Error Encountered"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnPro).getVisibility());
    }

    @Test
    public void restoreOnResumeUnlocksOnlyWhatIsOwned() throws Exception {
        PlayerActivity player = joinPlayer();
        PlayerFragment fragment = (PlayerFragment) player.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG);
        // Before any restore, KEY_PURCHASE reads as its default 0 and the banner is shown.
        assertEquals(0, prefs().getInt("bmatic.ezbuzzer.KEY_PURCHASE", 0));
        assertEquals(View.VISIBLE, fragment.adView.getVisibility());

        // The purchase is added only after the screen is up, so the pause/resume cycle is the only
        // thing that can pick it up; the result is 2 in KEY_PURCHASE, a hidden Pro menu item, and
        // a banner taken out of layout (GONE).
        BillingClient.addOwnedPurchaseForTest(new Purchase(OWNED_REMOVE_ADS, ""));
        controller.pause().resume();
        idle();
        assertEquals(2, prefs().getInt("bmatic.ezbuzzer.KEY_PURCHASE", 0));
        assertFalse(player.optionsMenu.findItem(R.id.option_pro).isVisible());
        assertEquals(View.GONE, fragment.adView.getVisibility());
    }

    @Test
    public void cancelPurchaseConsumesAndShowsItsResult() throws Exception {
        PlayerActivity player = joinPlayer();
        // The custom buzz flag is set true first, so the test can show that cancelling clears it.
        prefs().edit().putBoolean("ezbuzzer_custom_buzz_1", true).commit();
        BillingClient.addOwnedPurchaseForTest(new Purchase(OWNED_REMOVE_ADS, ""));
        shadowOf(player).clickMenuItem(R.id.option_cancel);
        idle();
        assertEquals("Consumed!", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, prefs().getInt("bmatic.ezbuzzer.KEY_PURCHASE", 0));
        // Read with true as the default, a false result means false was stored, not that the key
        // was removed; KEY_PURCHASE drops to 1 alongside it.
        assertFalse(prefs().getBoolean("ezbuzzer_custom_buzz_1", true));
    }

    @Test
    public void interstitialHostWithoutAdsNeverBlocksPlay() {
        PlayerActivity player = joinPlayer();
        // A control notification from the current host carrying ANDROID_TAG switches the player's
        // view model to ad type 1.
        service.notifyActivity(service.currentDevice, PlayerService.controlUuid, HostService.ANDROID_TAG);
        idle();
        assertEquals(1, player.viewModel.adType);
        // The two ad polls give up after their 25 tries of 200 ms; no new-game offer waits for an ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // Each poll takes 25 × 200 ms = 5 s and the two take 10 s in all, so 12 s lets both
        // finish; afterwards no ad is cached in either place, no purchase dialog has opened and
        // retryCount is back at 0.
        assertNull(InterstitialAdManager.primaryAd);
        assertNull(player.cachedInterstitial);
        assertNull(player.purchaseDialog);
        assertEquals(0, InterstitialAdManager.retryCount);
    }
}
