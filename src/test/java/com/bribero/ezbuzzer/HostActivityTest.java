/*
 * Tests HostActivity end to end in Robolectric. The host helper grants Bluetooth permissions,
 * turns the shadow Bluetooth adapter and location on, and builds a real HostService whose binder
 * it registers so bindService reaches it. It then taps a role button on MainActivity and starts
 * HostActivity with the intent that tap produced. Each test works through the screen's controls,
 * menu items, dialogs, broadcasts and permission callbacks, and reads the results from gameState,
 * buzzViewModel and the service. The last tests use HostScreen instead, which opens a game that
 * players can join directly.
 */
package com.bribero.ezbuzzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.bribero.ezbuzzer.services.HostService;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import app.buzzer.BuzzFragment;
import app.buzzer.PlayerFragment;
import app.buzzer.TimerFragment;
import app.core.SoundPlayer;
import app.listeners.HostResultHandler;
import ble.gatt.GattConnection;

/** The host screen's jobs that HostActivity itself runs, each opened from the main menu as a user would. */
@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {
    /**
     * The application whose shadow holds the granted permissions and the bind-service mapping.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each host call, so assertSame can compare the activity's bound service with this
     * exact instance.
     */
    private HostService service;
    /**
     * Kept so tests can pause and resume the host activity around a trip to settings.
     */
    private ActivityController<HostActivity> controller;

    /**
     * Runs everything queued on the main looper; dialog clicks and broadcasts post work that has
     * to finish before its effects can be read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric records the most recently shown dialog; the cast throws ClassCastException if
     * that dialog is not an AppCompat AlertDialog.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Clicks a button of the latest dialog, then idles so the work the click posted has finished.
     */
    private static void press(int button) {
        latestDialog().getButton(button).performClick();
        idle();
    }

    /** Taps a role button of the main menu (btnHost or btnHostPlay) and starts the host screen it opens. */
    private HostActivity host(int roleButton, String gameName) {
        // Both permissions are granted before the activity starts; the permission test calls the
        // three-argument overload directly, so there they stay ungranted and the activity must
        // request them.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        return host(roleButton, gameName, true);
    }

    private HostActivity host(int roleButton, String gameName, boolean granted) {
        // A null name leaves the preference unset, and the first-run test shows the host screen
        // then asking for a game name.
        if (gameName != null) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("com.bribero.ezbuzzer.game_name", gameName).commit();
        }
        // Bluetooth and location are on from the start; the tests that need Bluetooth off switch
        // it off afterwards.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        service = Robolectric.buildService(HostService.class).create().get();
        // Maps the HostService component to this service's binder, so the activity's bindService
        // connects to the instance stored in service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HostService.class), service.onBind(new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(roleButton).performClick();
        idle();
        // The intent the tap would start is taken from the shadow and started by hand, so whatever
        // the tap put in it reaches HostActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible in order before the activity
        // is returned.
        controller = Robolectric.buildActivity(HostActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    @Test
    public void firstRunNamesTheGameThenBindsAndScans() {
        // With no saved name nothing is bound yet. Confirming the dialog saves and shows the name
        // and binds, making the activity the service's uiListener. After a second of idle time a
        // scanner exists and the service state is 1.
        HostActivity activity = host(R.id.btnHost, null);
        assertEquals(null, activity.hostService);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edtInput)).setText("Quiz Night");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Quiz Night", PreferenceManager.getDefaultSharedPreferences(app).getString("com.bribero.ezbuzzer.game_name", null));
        assertEquals("Quiz Night", activity.gameNameText.getText().toString());
        assertSame(service, activity.hostService);
        assertSame(activity, service.uiListener);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNotNull(activity.leScanner);
        assertEquals(1, service.state);
    }

    @Test
    public void editModeRenamesTheGame() {
        // Outside edit mode a tap on the name opens no dialog; the edit button turns on editMode
        // and its activated look, and only then does the same tap open the rename dialog.
        HostActivity activity = host(R.id.btnHost, "Quiz");
        activity.gameNameText.performClick();
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        activity.editButton.performClick();
        assertTrue(activity.gameState.editMode);
        assertTrue(activity.editButton.isActivated());
        activity.gameNameText.performClick();
        ((EditText) latestDialog().findViewById(R.id.edtInput)).setText("Finals");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Finals", activity.gameNameText.getText().toString());
        assertEquals("Finals", PreferenceManager.getDefaultSharedPreferences(app).getString("com.bribero.ezbuzzer.game_name", null));
    }

    @Test
    public void lockAndUnlockAtMostFiveTimesIn30Seconds() {
        HostActivity activity = host(R.id.btnHost, "Quiz");
        // postPlayerAction(4, null) on the row listener toggles the game lock, as a user's lock
        // tap would.
        HostResultHandler rows = (HostResultHandler) activity.playerAdapter.listener;
        rows.postPlayerAction(4, null);
        idle();
        assertFalse("no player yet: the game stays open", activity.gameState.locked);
        // A player built from a remote device and added straight to the adapter, so the toggle has
        // someone to lock.
        GattConnection ann = new GattConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), new byte[10]);
        ann.name = "Ann";
        activity.playerAdapter.addPlayer(ann);
        // Four lock and unlock pairs go through; the fifth unlock within 30 s is held, leaving the
        // game locked and showing the scan_message1 dialog.
        for (int unlock = 0; unlock < 4; unlock++) {
            rows.postPlayerAction(4, null);
            idle();
            assertTrue(activity.gameState.locked);
            rows.postPlayerAction(4, null);
            idle();
            assertFalse(activity.gameState.locked);
        }
        rows.postPlayerAction(4, null);
        rows.postPlayerAction(4, null);
        idle();
        assertTrue("the fifth unlock in 30 s waits", activity.gameState.locked);
        assertTrue(message(latestDialog()).startsWith(activity.getString(R.string.scan_message1)));
        // Moves the oldest timestamp 31000 ms into the past, outside the 30 s window, so the next
        // toggle is allowed to unlock.
        activity.gameState.scanTimestamps.set(0, activity.gameState.scanTimestamps.get(0) - 31000);
        rows.postPlayerAction(4, null);
        idle();
        assertFalse(activity.gameState.locked);
    }

    @Test
    public void pauseAndResumeBuzzing() {
        HostActivity activity = host(R.id.btnHost, "Quiz");
        // btnLock pauses buzzing, giving phase 5 in gameState and mode 3 in the view model; a
        // second click restores 0 and 0.
        View lock = activity.findViewById(R.id.btnLock);
        lock.performClick();
        assertEquals(5, activity.gameState.phase);
        assertEquals(3, activity.buzzViewModel.mode);
        lock.performClick();
        assertEquals(0, activity.gameState.phase);
        assertEquals(0, activity.buzzViewModel.mode);
    }

    @Test
    public void newGameSetsEveryScoreToZero() {
        HostActivity activity = host(R.id.btnHost, "Quiz");
        // addTeam puts Red at index 0 of players; after the new-game confirmation both score and
        // teamScore are 0 and the phase is 0.
        activity.addTeam("Red");
        GattConnection red = activity.gameState.players.get(0);
        red.score = 12;
        red.teamScore = 12;
        shadowOf(activity).clickMenuItem(R.id.option_new_game);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, red.score);
        assertEquals(0, red.teamScore);
        assertEquals(0, activity.gameState.phase);
    }

    @Test
    public void backEndsTheGame() {
        HostActivity activity = host(R.id.btnHost, "Quiz");
        // Back only asks; the game ends, with exiting set and the activity finishing, once the
        // positive button is pressed.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.gameState.exiting);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void hostAndPlayBuzzesFromThePlayerTab() {
        // The host-and-play button makes the host a player too, found under the byte key below and
        // described by player_host. On the player tab, a tap on window_buzz buzzes as that entry,
        // so the phase becomes 3, buzzedPlayer is the host's own entry and the judge panel opens.
        // Going back to the host tab hides the player container.
        HostActivity activity = host(R.id.btnHostPlay, "Quiz");
        assertTrue(activity.gameState.playerHost);
        assertEquals(View.VISIBLE, activity.bottomNavigation.getVisibility());
        byte[] key = "com.bribero.ezbuzzer.PlayerHost".getBytes(StandardCharsets.UTF_8);
        assertEquals(activity.getString(R.string.player_host), activity.playerAdapter.findPlayer(key).describe(false));
        activity.bottomNavigation.setSelectedItemId(R.id.bottom_player);
        idle();
        assertEquals(R.id.bottom_player, activity.gameState.selectedMenuId);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragPlayerContainer).getVisibility());
        PlayerFragment own = (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG);
        own.getView().findViewById(R.id.window_buzz).performClick();
        idle();
        assertEquals(3, activity.gameState.phase);
        assertSame(activity.playerAdapter.findPlayer(key), activity.gameState.buzzedPlayer);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(BuzzFragment.TAG));
        activity.bottomNavigation.setSelectedItemId(R.id.bottom_host);
        assertEquals(View.GONE, activity.findViewById(R.id.fragPlayerContainer).getVisibility());
    }

    @Test
    public void refusedPermissionsOfferTryAgainOrExit() {
        // Nothing is granted here, so setup requests permissions with code 1. A denial while a
        // rationale is due shows a dialog naming the scan permission, and its negative button
        // exits.
        HostActivity activity = host(R.id.btnHost, "Quiz", false);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.BLUETOOTH_SCAN},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(message(latestDialog()).contains(activity.getString(R.string.permission_bluetooth_scan).trim()));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    /** A running game whose Bluetooth is off: the bind asks the user to switch it on. */
    private HostActivity hostAskingForBluetooth() {
        HostActivity activity = host(R.id.btnHost, "Quiz");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Clearing hostService and bluetoothRequestState makes checkPermissionsAndBind start as if
        // nothing was bound or requested, so it issues the enable request.
        activity.hostService = null;
        activity.buzzViewModel.bluetoothRequestState = 0;
        activity.checkPermissionsAndBind();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        return activity;
    }

    @Test
    public void refusedBluetoothAsksAgainOrExits() {
        HostActivity activity = hostAskingForBluetooth();
        // A cancelled enable request shows bluetooth_required_host, and declining that dialog
        // finishes the activity.
        shadowOf(activity).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(activity.getString(R.string.bluetooth_required_host), message(latestDialog()));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bluetoothSwitchedOnAfterTheRequestBinds() {
        HostActivity activity = hostAskingForBluetooth();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The STATE_ON broadcast after the request is what leads to the bind, so the activity ends
        // up holding the same service instance.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertSame(service, activity.hostService);
    }

    @Test
    public void bluetoothSwitchedOffEndsTheGameAfterANotice() {
        HostActivity activity = host(R.id.btnHost, "Quiz");
        // Bluetooth going off mid-game shows bluetooth_disabled_host, and pressing its positive
        // button finishes the activity.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(activity.getString(R.string.bluetooth_disabled_host), message(latestDialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void relayRoomIsKeptForReconnects() throws Exception {
        HostActivity activity = host(R.id.btnHost, "Quiz");
        // The relay's room_created message stores the room name and sets roomShared and joinRoom,
        // so a later reconnect can rejoin that room.
        activity.serverActionListener.call(new JSONObject().put("action", "room_created").put("room", "a1b2c3"));
        idle();
        assertEquals("a1b2c3", activity.gameState.roomName);
        assertTrue(activity.gameState.roomShared);
        assertTrue(activity.gameState.joinRoom);
    }

    @Test
    public void menuOpensSettingsHelpAndFeedback() {
        HostActivity activity = host(R.id.btnHost, "Quiz");
        // Help gets key 2, which the help test shows selects the host topics, and settings gets 2
        // as well; feedback opens an ACTION_SEND intent addressed to the developer_email string.
        shadowOf(activity).clickMenuItem(R.id.option_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(2, settings.getIntExtra("com.bribero.ezbuzzer.SETTINGS_MENU", 0));
        shadowOf(activity).clickMenuItem(R.id.option_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(2, help.getIntExtra("com.bribero.ezubuzzer.HELP_KEY", 0));
        shadowOf(activity).clickMenuItem(R.id.option_feedback);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(activity.getString(R.string.developer_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void timerSwitchedOnInSettingsShowsOnReturn() {
        HostActivity activity = host(R.id.btnHost, "Quiz");
        shadowOf(activity).clickMenuItem(R.id.option_settings);
        // The host is paused while the timer preference is clicked in settings. The timer panel
        // appears only after resume, so the change is applied on return, not while settings is
        // open.
        controller.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settingsContainer);
        screen.findPreference(activity.getString(R.string.pref_timer)).performClick();
        settings.finish();
        assertNull(activity.fragmentManager.findFragmentByTag(TimerFragment.TAG));
        controller.resume();
        idle();
        assertNotNull(activity.fragmentManager.findFragmentByTag(TimerFragment.TAG));
    }

    @Test
    public void lockingStopsTheSearchAndAnUnlockStartsIt() {
        // Tapping viewSearching in row 1 locks the game, which leaves leScanner null; a second tap
        // unlocks, and a scanner exists again.
        HostActivity host = HostScreen.open();
        HostScreen.join(host, "Ann", 1);
        HostScreen.row(host, 1).findViewById(R.id.viewSearching).performClick();
        HostScreen.idle();
        assertNull(host.leScanner);
        HostScreen.row(host, 1).findViewById(R.id.viewSearching).performClick();
        HostScreen.idle();
        assertNotNull(host.leScanner);
    }

    @Test
    public void oneTimerPanelCountsThroughABuzzAndClear() {
        // The timer is started at 00:04 before a buzz and clear. After the wait, the panel found
        // by tag reads 00:00, so the count begun before the buzz kept running.
        HostActivity host = HostScreen.open("pref_timer", "true", "pref_timerStart", "00:04");
        ((TimerFragment) host.fragmentManager.findFragmentByTag(TimerFragment.TAG)).timerText.performClick();
        HostScreen.buzz(host, HostScreen.join(host, "Ann", 1));
        ((BuzzFragment) host.fragmentManager.findFragmentByTag(BuzzFragment.TAG)).clearButton.performClick();
        HostScreen.wait(3000);
        assertEquals("00:00", ((TimerFragment) host.fragmentManager.findFragmentByTag(TimerFragment.TAG)).timerText.getText().toString());
    }

    @Test
    public void aToneSetAsTheBuzzSoundPlaysOnOneGeneratorEveryRound() {
        // With pref_buzztone set to a tone value, two buzzes must play two tones through the same
        // static SoundPlayer.toneGenerator, so no new generator is made each round.
        HostActivity host = HostScreen.open("pref_buzztone", "24");
        GattConnection ann = HostScreen.join(host, "Ann", 1);
        HostScreen.buzz(host, ann);
        ToneGenerator tones = SoundPlayer.toneGenerator;
        ((BuzzFragment) host.fragmentManager.findFragmentByTag(BuzzFragment.TAG)).clearButton.performClick();
        HostScreen.idle();
        HostScreen.buzz(host, ann);
        assertEquals(2, ShadowToneGenerator.getPlayedTones().size());
        assertSame(tones, SoundPlayer.toneGenerator);
    }

    @Test
    public void judgePanelStaysClosedAfterRightAndSettings() {
        // After a right judgement the panel is gone, and a trip to settings with pause and resume
        // must not bring it back.
        HostActivity host = HostScreen.open();
        HostScreen.buzz(host, HostScreen.join(host, "Ann", 1));
        ((BuzzFragment) host.fragmentManager.findFragmentByTag(BuzzFragment.TAG)).rightButton.performClick();
        HostScreen.idle();
        shadowOf(host).clickMenuItem(R.id.option_settings);
        HostScreen.controller.pause().resume();
        HostScreen.idle();
        assertNull(host.fragmentManager.findFragmentByTag(BuzzFragment.TAG));
    }
}
