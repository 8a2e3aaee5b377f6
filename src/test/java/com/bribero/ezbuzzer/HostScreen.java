/*
 * Drives the host screen under Robolectric the way a user would reach it. open stores a game name
 * and any extra preferences, grants the Bluetooth scan and connect permissions, and switches the
 * shadow adapter and location on. It then binds a freshly created HostService, taps the host
 * button on MainActivity and builds HostActivity from the intent that tap fires, keeping the
 * controller in a shared static. Tests then feed player packets straight into onPlayerMessage with
 * join and buzz, answer prompts with dialog and answer, and reach list rows with row.
 * Robolectric's main looper runs posted tasks only when told to, so each action is followed by
 * idle or wait before anything is checked.
 */
package com.bribero.ezbuzzer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.bribero.ezbuzzer.services.HostService;
import com.bribero.ezbuzzer.services.PlayerService;

import java.nio.ByteBuffer;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.core.SoundPlayer;
import ble.gatt.GattConnection;

/** The host screen opened from the main menu as a user would, for the tests of the list rows and the panels. */
public final class HostScreen {
    /** The last screen opened, to pause or finish it. */
    public static ActivityController<HostActivity> controller;

    private HostScreen() {
    }

    /**
     * Runs every task already due on the main looper without moving its clock, so tasks posted
     * with a delay stay pending.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by millis and runs each task that comes due on the
     * way, so delayed posts fire.
     */
    public static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps "Host a game" (game already named, permissions granted) and starts the screen it opens. */
    public static HostActivity open(String... prefs) {
        Application app = RuntimeEnvironment.getApplication();
        // The game name is stored first, so the host path finds the game already named and asks
        // for none.
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("com.bribero.ezbuzzer.game_name", "Quiz");
        // Extra preferences come as key/value pairs: the value "true" is stored as a boolean and
        // any other value as a string, e.g. open("a", "true", "b", "2") stores a=true and b="2".
        // An odd count reaches past the array end at prefs[i + 1].
        for (int i = 0; i < prefs.length; i += 2) {
            if (prefs[i + 1].equals("true")) editor.putBoolean(prefs[i], true);
            else editor.putString(prefs[i], prefs[i + 1]);
        }
        // commit writes at once, so the values are in place before MainActivity and HostActivity
        // are created below.
        editor.commit();
        SoundPlayer.stopSounds();
        // These three shadow settings put permissions, the adapter and location in the on state
        // before the button is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // bindService for HostService's component now hands back this service's binder, so the
        // screen talks to this instance and tests can reach its players map.
        HostService service = Robolectric.buildService(HostService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HostService.class), service.onBind(new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click goes through MainActivity's own handler; the shadow records the started intent
        // rather than launching it, and the assertion checks it targets HostActivity before it is
        // replayed.
        main.findViewById(R.id.btnHost).performClick();
        idle();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and makes it visible, all with
        // the intent MainActivity produced.
        controller = Robolectric.buildActivity(HostActivity.class, intent).setup();
        // One second of looper time lets the screen's delayed start-up tasks run before the test
        // acts.
        wait(1000);
        return controller.get();
    }

    public static AlertDialog dialog() {
        // Null when no dialog has been shown; the cast fails if the latest dialog is not an
        // androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the latest text dialog and presses OK. */
    public static void answer(String text) {
        ((EditText) dialog().findViewById(R.id.edtInput)).setText(text);
        // dialog() is looked up again, but it still returns the same latest dialog, so the OK
        // press reaches the dialog that was just typed into.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The view of a list row, after a layout pass. */
    public static View row(HostActivity host, int position) {
        // RecyclerView creates row views only during a layout pass, so the window is measured and
        // laid out at a fixed 480 by 1600 pixels first; a row that falls outside that area has no
        // view holder, and reading itemView then throws.
        View root = host.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return host.playerList.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A player device joins the game (its JOIN packet reaches the host). */
    public static GattConnection join(HostActivity host, String name, int n) {
        // The address ends in "0" + n, so n from 0 to 9 gives a distinct, well-formed address for
        // each player; the last byte of the array also takes n, so each player's bytes differ.
        GattConnection player = new GattConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:0" + n),
                new byte[]{16, 1, 2, 3, 4, 5, 6, 7, 8, (byte) n});
        player.name = name;
        // The connection is entered in the service's players map by device before its message is
        // delivered, as a connected player would be.
        host.hostService.players.put(player.bluetoothDevice, player);
        host.onPlayerMessage(player, PlayerService.controlUuid, PlayerService.joinMessage);
        idle();
        return player;
    }

    /** The player presses its buzzer (its BUZZ packet reaches the host). */
    public static void buzz(HostActivity host, GattConnection player) {
        // The packet is buzzMessage followed by the current time in milliseconds as an 8-byte
        // big-endian long, the ByteBuffer default order.
        host.onPlayerMessage(player, PlayerService.controlUuid, ByteBuffer.allocate(PlayerService.buzzMessage.length + 8)
                .put(PlayerService.buzzMessage).putLong(System.currentTimeMillis()).array());
        // A second of looper time lets the host's delayed reaction to the buzz run.
        wait(1000);
    }

    /** Whether the sound thread has played the raw sound (it plays on its own thread). */
    public static boolean played(int rawId) throws InterruptedException {
        // Polls up to 50 times at 20 ms apart, about one second in all, because the sound plays on
        // another thread.
        for (int i = 0; i < 50; i++) {
            try {
                // soundThread stays null until something has been played, so the null check is
                // needed to avoid a NullPointerException.
                if (SoundPlayer.soundThread != null && shadowOf(SoundPlayer.soundThread.soundPool).wasResourcePlayed(rawId)) return true;
            } catch (java.util.ConcurrentModificationException playing) {
                // The sound thread is adding a play right now: look again.
            }
            Thread.sleep(20);
        }
        return false;
    }
}
