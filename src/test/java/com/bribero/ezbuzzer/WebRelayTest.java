package com.bribero.ezbuzzer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.bribero.ezbuzzer.services.HostService;
import com.bribero.ezbuzzer.services.PlayerService;

import io.socket.client.IO;

import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.buzzer.PlayerFragment;
import ble.gatt.DeviceRecord;
import ble.gatt.GattConnection;

/**
 * The web relay of issue 8: host and player screens talk through the stand-in relay (stubs/relay, started by .ci/run)
 * at the app's relay_url. Robolectric has no radio: the only Bluetooth packet carried here is the host's room name,
 * taken from the writes the host queued for the player.
 */
@RunWith(RobolectricTestRunner.class)
public class WebRelayTest {
    private static final String HOST_MAC = "11:22:33:44:55:66";
    private final Application app = RuntimeEnvironment.getApplication();
    private HostActivity host;
    private PlayerActivity player;
    private GattConnection ann;
    private byte[] roomPacket;

    @After
    public void tearDown() {
        PlayerService.isRunning = false;
        IO.setDefaultOkHttpCallFactory(null);
        IO.setDefaultOkHttpWebSocketFactory(null);
    }

    /** Runs the main looper until the relay's answers make the condition true, 10 s at most. */
    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The host screen has its room; the player screen has the host as its Bluetooth host and gets the room's name. */
    private void openBoth() throws InterruptedException {
        host = HostScreen.open();
        assertTrue("relay not reached at " + app.getString(R.string.relay_url), until(() -> host.gameState.roomName != null));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("com.bribero.ezbuzzer.user_name", "Ann").commit();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE);
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service.onBind(new Intent()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnJoin).performClick();
        player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        HostScreen.idle();
        BluetoothDevice hostDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(HOST_MAC);
        DeviceRecord record = new DeviceRecord(hostDevice);
        record.address = HOST_MAC;
        record.mode = 0;
        service.devices.put(HOST_MAC, record);
        service.currentDevice = hostDevice;

        // The player joins over Bluetooth; its link is busy, so the host's writes stay queued.
        ann = new GattConnection(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01"), player.viewModel.playerId);
        ann.cachedAddress = "Ann";
        ann.busy = true;
        host.hostService.players.put(ann.bluetoothDevice, ann);
        host.onPlayerMessage(ann, PlayerService.controlUuid, PlayerService.JOIN_MESSAGE);
        for (HostService.PendingWrite write : ann.operationQueue) {
            if (new String(write.payload, StandardCharsets.UTF_8).startsWith("CHA")) roomPacket = write.payload;
        }
        assertNotNull(roomPacket);
        service.notifyActivity(hostDevice, PlayerService.controlUuid, roomPacket);
        HostScreen.idle();
    }

    /** The player's room_joined reached both sides and the host's host_id reached the player. */
    private boolean joined() {
        DeviceRecord record = player.playerService.devices.get(HOST_MAC);
        return player.playerService.isWebConnected() && ann.online && host.socket.id().equals(record.alias);
    }

    @Test
    public void hostRoomIsCreatedAndItsNameReachesThePlayer() throws InterruptedException {
        openBoth();
        assertTrue(host.gameState.roomShared);
        assertTrue(host.gameState.socketConnected);
        assertArrayEquals(("CHA" + host.gameState.roomName).getBytes(StandardCharsets.UTF_8), roomPacket);
        assertEquals(host.gameState.roomName, player.playerService.getRoom());
    }

    @Test
    public void playerJoinsTheHostsRoom() throws InterruptedException {
        openBoth();
        assertTrue(until(this::joined));
        assertEquals(player.socket.id(), ann.pendingText);
        assertEquals(player.socket.id(), player.viewModel.hostSocketId);
    }

    @Test
    public void buzzOverTheRelayReachesTheHostAsOverBluetooth() throws InterruptedException {
        openBoth();
        assertTrue(until(this::joined));
        PlayerFragment fragment = (PlayerFragment) player.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG);
        fragment.getView().findViewById(R.id.window_buzz).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(until(() -> host.gameState.buzzedPlayer == ann));
        assertEquals(3, host.gameState.phase);
        assertEquals("Ann" + host.getString(R.string.buzzed_excl), host.buzzViewModel.buzzMessage.get());
        // The host's FIRST answer comes back over the relay: "you buzzed first".
        assertTrue(until(() -> player.viewModel.buzzState == 2));
    }

    @Test
    public void hostActionsReachThePlayer() throws InterruptedException {
        openBoth();
        assertTrue(until(this::joined));
        host.findViewById(R.id.btnLock).performClick();
        assertTrue(until(() -> player.viewModel.buzzState == 3));
        assertEquals(player.getString(R.string.buzzing_disabled), player.viewModel.buzzMessage.get());
    }

    @Test
    public void hostNoticesWhenTheRelayGoesDown() throws InterruptedException {
        // The relay can be reached until down is set; then its name no longer resolves and its open links are cut.
        boolean[] down = {false};
        List<WebSocket> links = new ArrayList<>();
        OkHttpClient client = new OkHttpClient.Builder().dns(name -> {
            if (down[0]) throw new UnknownHostException(name);
            return Dns.SYSTEM.lookup(name);
        }).build();
        IO.setDefaultOkHttpCallFactory(client);
        IO.setDefaultOkHttpWebSocketFactory((request, listener) -> {
            WebSocket link = client.newWebSocket(request, listener);
            links.add(link);
            return link;
        });
        host = HostScreen.open();
        assertTrue(until(() -> host.gameState.socketConnected));
        down[0] = true;
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
        for (WebSocket link : links) link.cancel();
        assertTrue(until(() -> !host.gameState.socketConnected));
        assertFalse(host.socket.connected());
        assertTrue(ShadowLog.getLogsForTag("HostActivity").stream().anyMatch(log -> log.msg.equals("Host socket disconnected!")));
    }
}
