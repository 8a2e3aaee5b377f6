/*
 * Robolectric tests of the player screen, each reached by tapping the join button on MainActivity.
 * join stores an optional name, grants permissions, creates a PlayerService and registers its
 * binder for bindService; the tests then check that activity.playerService is that same instance.
 * joinedHost writes a host record straight into the service, and notifyActivity replays host
 * packets, built from HostService tags by concat, into the screen. Robolectric's looper runs
 * posted tasks only on idle, so every action is followed by one. The tests cover naming,
 * permission and Bluetooth prompts, the buzzer, host messages, the menus, ads and leaving the
 * game.
 */
package com.bribero.ezbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import com.bribero.ezbuzzer.services.HostService;
import com.bribero.ezbuzzer.services.PlayerService;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.buzzer.PlayerFragment;
import app.buzzer.SettingsFragment;
import ble.gatt.DeviceRecord;

/** The player screen's jobs, each opened from the main menu as a user would. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced on every join call; assertSame against activity.playerService shows the screen
     * bound to this instance.
     */
    private PlayerService service;
    private ActivityController<PlayerActivity> controller;

    @After
    public void tearDown() {
        // isRunning is static, so it would outlast this test instance; clearing it keeps the next
        // test from starting with a service already marked as running.
        PlayerService.isRunning = false;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps "Join as player" and starts the screen it opens; the player service answers the bind. */
    private PlayerActivity join(String savedName, boolean granted) {
        return join(savedName, granted, true);
    }

    /**
     * Permissions and the adapter are set before the tap so MainActivity starts PlayerActivity;
     * only then is the adapter set to bluetoothStaysOn, so only the player screen can see
     * Bluetooth off.
     */
    private PlayerActivity join(String savedName, boolean granted, boolean bluetoothStaysOn) {
        // A null name leaves nothing stored, which gives the first-run path where the screen asks
        // for a name.
        if (savedName != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("com.bribero.ezbuzzer.user_name", savedName).commit();
        }
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.buildService(PlayerService.class).create().get();
        // bindService for PlayerService now returns this service's binder, so the screen connects
        // without a real service start.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnJoin).performClick();
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothStaysOn);
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** A host this player has joined over Bluetooth (mode 0, current); Robolectric has no radio, so it is set directly. */
    private BluetoothDevice joinedHost(String address) {
        BluetoothDevice host = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        DeviceRecord record = new DeviceRecord(host);
        record.address = address;
        // Mode 0 marks the record as a Bluetooth host; making it currentDevice as well gives the
        // state of a player already joined to it.
        record.mode = 0;
        service.devices.put(address, record);
        service.currentDevice = host;
        return host;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        // Reads the platform message view of the latest AlertDialog; it throws if no dialog has
        // been shown.
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static byte[] concat(byte[] tag, byte[] rest) {
        // Places the tag and then the payload in a buffer sized to both, e.g. a 4-byte tag with
        // three name bytes gives 7 bytes.
        return ByteBuffer.allocate(tag.length + rest.length).put(tag).put(rest).array();
    }

    @Test
    public void firstRunAsksForTheNameThenSearches() {
        PlayerActivity activity = join(null, true);
        AlertDialog dialog = latestDialog();
        EditText input = dialog.findViewById(R.id.edtInput);
        // On first run the name box is prefilled with the new_player_name text.
        assertEquals(activity.getString(R.string.new_player_name), input.getText().toString());
        input.setText("Ann");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Ann", PreferenceManager.getDefaultSharedPreferences(app).getString("com.bribero.ezbuzzer.user_name", null));
        assertEquals("Ann", activity.viewModel.playerName.get());
        // Only once a name is saved does the screen bind to the service.
        assertSame(service, activity.playerService);
    }

    @Test
    public void permissionsAndBluetoothThenSearching() {
        PlayerActivity activity = join("Ann", false);
        // Without the permissions the screen binds nothing and requests them with code 1.
        assertNull(activity.playerService);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        // The permission result is delivered by hand with both grants, after the app-level grant,
        // so the screen's check and the callback agree.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertSame(service, activity.playerService);
        // One second of looper time lets the search status text appear; buzzState 0 is the idle
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.viewModel.gameName.get().startsWith(activity.getString(R.string.searching0)));
        assertEquals(0, activity.viewModel.buzzState);
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        PlayerActivity activity = join("Ann", true, false);
        assertNull(activity.playerService);
        // With the adapter off, the screen starts the system enable-Bluetooth request for a result
        // instead of binding.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A cancelled result brings up the bluetooth_required dialog, and its OK button starts the
        // enable request again.
        shadowOf(activity).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(activity.getString(R.string.bluetooth_required), message());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // The player switches it on: the search starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The STATE_ON broadcast is what the screen waits for; only after it does the bind happen.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertSame(service, activity.playerService);
    }

    @Test
    public void buzzGoesToTheHostAndShowsPressed() {
        PlayerActivity activity = join("Ann", true);
        joinedHost("00:11:22:33:44:55");
        PlayerFragment fragment = (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG);
        View buzzer = fragment.getView().findViewById(R.id.window_buzz);
        // A single ACTION_DOWN at (10, 10) is enough: the press registers on touch down, with no
        // ACTION_UP sent.
        buzzer.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle();
        ImageView image = fragment.getView().findViewById(R.id.imgBuzzer);
        assertEquals(R.drawable.img_buzzer_depressed, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertTrue(activity.viewModel.buzzed);
        // The buzz is written into the control characteristic of the service's GATT service, and
        // its first four bytes decode to "BUZZ".
        byte[] sent = service.getPlayerService().getCharacteristic(PlayerService.controlUuid).getValue();
        assertEquals("BUZZ", new String(sent, 0, 4));
        assertTrue(activity.buzzStartTime > 0);
    }

    @Test
    public void showsEachHostMessage() {
        PlayerActivity activity = join("Ann", true);
        BluetoothDevice host = joinedHost("00:11:22:33:44:55");
        // A nonzero start time stands in for a buzz already pressed before the host answers.
        activity.buzzStartTime = 1;
        // Each host packet below is a tag with an optional payload, and each moves buzzState:
        // FIRST gives 2, LOCKED gives 1, PAUSE gives 3 and PTS gives 0.
        service.notifyActivity(host, PlayerService.controlUuid, HostService.FIRST_TAG);
        idle();
        assertEquals(2, activity.viewModel.buzzState);
        // The LOCKED payload is the name of the player who buzzed, shown followed by the
        // buzzed_excl text.
        service.notifyActivity(host, PlayerService.controlUuid, concat(HostService.LOCKED_TAG, "Bob".getBytes()));
        idle();
        assertEquals(1, activity.viewModel.buzzState);
        assertEquals("Bob " + activity.getString(R.string.buzzed_excl), activity.viewModel.buzzMessage.get());
        // The ORDER payload is 8 bytes: a big-endian int 3 and four zero bytes, shown as
        // buzz_number followed by " 3!".
        service.notifyActivity(host, PlayerService.controlUuid, concat(HostService.ORDER_TAG, ByteBuffer.allocate(8).putInt(3).array()));
        idle();
        assertTrue(activity.viewModel.buzzMessage.get().endsWith(activity.getString(R.string.buzz_number) + " 3!"));
        service.notifyActivity(host, PlayerService.controlUuid, HostService.PAUSE_TAG);
        idle();
        assertEquals(3, activity.viewModel.buzzState);
        assertEquals(activity.getString(R.string.buzzing_disabled), activity.viewModel.buzzMessage.get());
        // The PTS payload is 9 bytes: the int 7, the four bytes of "HIDE" and one zero byte; the
        // score shows "7" and the rank shows "HIDE".
        service.notifyActivity(host, PlayerService.controlUuid, concat(HostService.PTS_TAG, ByteBuffer.allocate(9).putInt(7).put("HIDE".getBytes()).array()));
        idle();
        assertEquals("7", activity.viewModel.scoreText.get());
        assertEquals("HIDE", activity.viewModel.rankText.get());
        assertEquals(0, activity.viewModel.buzzState);
    }

    @Test
    public void renameSwitchInfoBluetoothAndLeave() {
        PlayerActivity activity = join("Ann", true);
        joinedHost("00:11:22:33:44:55");
        // A second Bluetooth host record gives the change-game dialog two rows to choose between.
        DeviceRecord other = new DeviceRecord(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"));
        other.address = "00:11:22:33:44:66";
        other.mode = 0;
        service.devices.put("00:11:22:33:44:66", other);
        View root = ((PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG)).getView();

        root.findViewById(R.id.btnRenamePlayer).performClick();
        AlertDialog rename = latestDialog();
        ((EditText) rename.findViewById(R.id.edtInput)).setText("Cy");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Cy", activity.viewModel.playerName.get());

        root.findViewById(R.id.btnChangeGame).performClick();
        idle();
        AlertDialog choose = latestDialog();
        // With two rows, 1 minus the checked position picks the other one (0 to 1, 1 to 0), so the
        // switch always changes the current device.
        choose.getListView().setItemChecked(1 - choose.getListView().getCheckedItemPosition(), true);
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("00:11:22:33:44:66", service.currentDevice.getAddress());

        // connectionStatus is forced to 1 so the status button has a state to explain; the dialog
        // count then shows that exactly one new dialog opened.
        activity.viewModel.connectionStatus = 1;
        int shown = ShadowDialog.getShownDialogs().size();
        root.findViewById(R.id.btnConnectionStatus).performClick();
        idle();
        assertEquals(activity.getString(R.string.bluetooth_connection_body), message());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        // Bluetooth going off shows the bluetooth_disabled_player dialog; turning it back on binds
        // the same service again.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(activity.getString(R.string.bluetooth_disabled_player), message());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertSame(service, activity.playerService);

        // Back asks for confirmation first; only the positive button finishes the screen.
        activity.onBackPressed();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adsBannerAndWatchAdEndsInNoAdMessage() {
        PlayerActivity activity = join("Ann", true);
        BluetoothDevice host = joinedHost("00:11:22:33:44:55");
        PlayerFragment fragment = (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG);
        // The real banner is shown and the fake one hidden.
        assertEquals(View.VISIBLE, fragment.adView.getVisibility());
        assertEquals(View.GONE, fragment.fakeAdView.getVisibility());

        // The IOS tag opens the purchase dialog, kept in activity.purchaseDialog; its negative
        // button tries a rewarded ad.
        service.notifyActivity(host, PlayerService.controlUuid, HostService.IOS_TAG);
        idle();
        AlertDialog offer = latestDialog();
        assertSame(offer, activity.purchaseDialog);
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // With no ad loaded in the test, the attempt ends in the adload_failed toast, the progress
        // view hidden and no rewarded ad kept.
        assertEquals(activity.getString(R.string.adload_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.progressWindow.getVisibility());
        assertNull(activity.rewardedAd);
    }

    @Test
    public void menuOpensSettingsHelpFeedbackAndTheBuzzToneIsFollowed() {
        PlayerActivity activity = join("Ann", true);
        shadowOf(activity).clickMenuItem(R.id.option_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The help screen is opened with key 1, and feedback is sent as an ACTION_SEND whose first
        // recipient is the developer_email string.
        assertEquals(1, help.getIntExtra("com.bribero.ezubuzzer.HELP_KEY", 0));
        shadowOf(activity).clickMenuItem(R.id.option_feedback);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.developer_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        shadowOf(activity).clickMenuItem(R.id.option_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(1, settings.getIntExtra("com.bribero.ezbuzzer.SETTINGS_MENU", 0));
        // The player screen is paused while settings are open and resumed after, so the tone
        // chosen there is read back when it resumes.
        controller.pause();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        SettingsFragment fragment = (SettingsFragment) screen.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
        ListPreference tone = fragment.findPreference(screen.getString(R.string.pref_buzztone));
        // As the list dialog does when a row is tapped.
        if (tone.callChangeListener("I3")) {
            tone.setValue("I3");
        }
        screen.finish();
        controller.resume();
        assertEquals("I3", activity.buzzTone);
    }
}
