package com.bribero.ezbuzzer.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.HostScreen;
import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.buzzer.PlayerFragment;
import ble.gatt.GattConnection;

/**
 * The Bluetooth link of issue 7. Robolectric has no radio, so the test carries the bytes: what the
 * host's GATT client writes goes to the player's PlayerGattCallback, what the player's service
 * notifies goes to the host's HostGattCallback, and the player's read answers fill the
 * characteristics the host reads. Every byte comes from the app's own code on the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
    private static final String HOST_MAC = "11:22:33:44:55:66", PLAYER_MAC = "AA:BB:CC:DD:EE:01", OTHER_MAC = "AA:BB:CC:DD:EE:02";
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private HostService hostService;
    private PlayerService playerService;
    private HostActivity host;
    private PlayerActivity player;
    private BluetoothGatt link;
    private AdvertiseData advert;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("com.bribero.ezbuzzer.game_name", "Quiz")
                .putString("com.bribero.ezbuzzer.user_name", "Ann").commit();
        hostService = Robolectric.buildService(HostService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, HostService.class),
                new ComponentName(app, HostService.class), hostService.onBind(new Intent()));
        playerService = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class),
                new ComponentName(app, PlayerService.class), playerService.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        PlayerService.isRunning = false;
    }

    private static void idleFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void startHost() {
        host = Robolectric.buildActivity(HostActivity.class, new Intent(app, HostActivity.class)).setup().get();
        idleFor(1000);
        // With the relay up, the room arrives over the network and its name goes to the players: wait for it, so it
        // is not written in the middle of a test.
        java.net.URI relay = java.net.URI.create(app.getString(com.bribero.ezbuzzer.R.string.relay_url));
        try (java.net.Socket probe = new java.net.Socket(relay.getHost(), relay.getPort())) {
            for (int i = 0; i < 500 && host.gameState.roomName == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (java.io.IOException | InterruptedException relayDown) {
            // No relay, no room.
        }
    }

    /** The player screen opens its GATT server; the stack reports the service added, so it advertises. */
    private void startPlayer() {
        player = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)).setup().get();
        idleFor(1000);
        playerService.gattCallback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, playerService.getPlayerService());
        idleFor(100);
        advert = shadowOf(playerService.bluetoothAdapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
    }

    /** What the player's GATT server answers to a read of this characteristic. */
    private byte[] playerAnswers(java.util.UUID uuid) {
        shadowOf(playerService.gattServer).clearResponses();
        playerService.gattCallback.onCharacteristicReadRequest(adapter.getRemoteDevice(HOST_MAC), 1, 0,
                playerService.getPlayerService().getCharacteristic(uuid));
        idleFor(10);
        return shadowOf(playerService.gattServer).getResponses().get(0);
    }

    /** The host scans the player's advertisement, sent from another device when keyShift is not 0. */
    private void scan(String mac, int keyShift) {
        byte[] key = advert.getManufacturerSpecificData().get(25300).clone();
        key[1] += keyShift;
        byte[] raw = ByteBuffer.allocate(8 + key.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 3).put((byte) 3)
                .putShort((short) (advert.getServiceUuids().get(0).getUuid().getMostSignificantBits() >>> 32))
                .put((byte) (3 + key.length)).put((byte) 0xFF).putShort((short) 25300).put(key).array();
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, raw));
        host.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(mac), record, -60, 0L));
    }

    /** Scans and connects; the test is the radio of the link it returns. */
    private BluetoothGatt scanAndConnect(String mac, byte[] name, byte[] details, boolean toPlayer) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt[0] = g;
            ShadowBluetoothGatt shadow = shadowOf(g);
            BluetoothGattService service = PlayerService.createPlayerService();
            service.getCharacteristic(PlayerService.buzzUuid).setValue(name);
            service.getCharacteristic(PlayerService.statusUuid).setValue(details);
            for (BluetoothGattCharacteristic c : service.getCharacteristics())
                shadow.allowCharacteristicNotification(c);
            shadow.addDiscoverableService(service);
            shadow.setGattCallback(new Radio(shadow.getGattCallback(), toPlayer));
            shadow.notifyConnection(mac);
        });
        scan(mac, toPlayer ? 0 : 1);
        idleFor(5000);
        return gatt[0];
    }

    /** The player service's last notification, delivered to the host over its link. */
    private void playerNotifies(BluetoothGatt gatt, java.util.UUID uuid) {
        BluetoothGattCharacteristic sent = playerService.getPlayerService().getCharacteristic(uuid);
        BluetoothGattCharacteristic received = gatt.getService(PlayerService.serviceUuid).getCharacteristic(uuid);
        received.setValue(sent.getValue());
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, received);
        if (playerService.gattCallback != null)
            playerService.gattCallback.onNotificationSent(adapter.getRemoteDevice(HOST_MAC), BluetoothGatt.GATT_SUCCESS);
        idleFor(500);
    }

    /** Host-side events go to the host's callback; writes and link changes also reach the player's server. */
    private final class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback hostSide;
        private final boolean toPlayer;

        Radio(BluetoothGattCallback hostSide, boolean toPlayer) {
            this.hostSide = hostSide;
            this.toPlayer = toPlayer;
        }

        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (toPlayer && playerService.gattCallback != null)
                playerService.gattCallback.onConnectionStateChange(adapter.getRemoteDevice(HOST_MAC), status, newState);
            hostSide.onConnectionStateChange(gatt, status, newState);
        }

        @Override public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            hostSide.onMtuChanged(gatt, mtu, status);
        }

        @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            hostSide.onServicesDiscovered(gatt, status);
        }

        @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            hostSide.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            hostSide.onCharacteristicChanged(gatt, c);
        }

        @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            hostSide.onCharacteristicRead(gatt, c, status);
        }

        @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (toPlayer && playerService.gattCallback != null)
                playerService.gattCallback.onCharacteristicWriteRequest(adapter.getRemoteDevice(HOST_MAC), 2, c, false, true, 0,
                        Arrays.copyOf(c.getValue(), c.getValue().length));
            hostSide.onCharacteristicWrite(gatt, c, status);
        }
    }

    private GattConnection joinPlayer() {
        startHost();
        startPlayer();
        link = scanAndConnect(PLAYER_MAC, playerAnswers(PlayerService.buzzUuid), playerAnswers(PlayerService.statusUuid), true);
        return hostService.players.get(adapter.getRemoteDevice(PLAYER_MAC));
    }

    @Test
    public void scannedPlayerIsConnectedReadAndListed() {
        GattConnection joined = joinPlayer();
        assertNotNull(link);
        assertEquals(4, joined.state);
        assertEquals(1, joined.mode);
        assertEquals("Ann", joined.describe(false));
        assertEquals(joined, host.playerAdapter.findPlayer(joined.keyBytes));
        assertTrue(host.playerAdapter.getItemCount() > 0);
    }

    @Test
    public void playerRenamesItselfAndTheHostListsTheNewName() {
        GattConnection ann = joinPlayer();
        PlayerFragment fragment = (PlayerFragment) player.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG);
        fragment.getView().findViewById(R.id.btnRenamePlayer).performClick();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edtInput)).setText("Annie");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        playerNotifies(link, PlayerService.buzzUuid);
        assertEquals("Annie", player.viewModel.playerName.get());
        View row = HostScreen.row(host, host.playerAdapter.indexOfPlayer(ann));
        assertEquals("Annie", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
    }

    @Test
    public void playerAcceptsTheHostAndItsGameName() {
        startHost();
        host.gameState.setPhase(1);
        startPlayer();
        assertNotNull(shadowOf(playerService.bluetoothAdapter.getBluetoothLeAdvertiser()).getLastAdvertisingData());
        link = scanAndConnect(PLAYER_MAC, playerAnswers(PlayerService.buzzUuid), playerAnswers(PlayerService.statusUuid), true);
        assertEquals(HOST_MAC, playerService.currentDevice.getAddress());
        assertEquals("Quiz", playerService.devices.get(HOST_MAC).getName());
        // The host's answer to a player joining a paused round is PAUSE with JOINED: buzzing is
        // disabled and the first join is announced.
        assertEquals(3, player.viewModel.buzzState);
        AlertDialog joined = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(player.getString(R.string.game_joined_body), ((TextView) joined.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void firstBuzzIsAnnouncedLaterOnesNumberedAndAnswered() {
        GattConnection ann = joinPlayer();
        PlayerFragment fragment = (PlayerFragment) player.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG);
        fragment.getView().findViewById(R.id.window_buzz).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        idleFor(100);
        playerNotifies(link, PlayerService.controlUuid);
        assertEquals(ann, host.gameState.buzzedPlayer);
        assertEquals(3, host.gameState.phase);
        // The host's FIRST reached the player's display.
        assertEquals(2, player.viewModel.buzzState);

        byte[] details = playerAnswers(PlayerService.statusUuid);
        BluetoothGatt bobLink = scanAndConnect(OTHER_MAC, "Bob".getBytes(StandardCharsets.UTF_8), details, false);
        GattConnection bob = hostService.players.get(adapter.getRemoteDevice(OTHER_MAC));
        assertEquals(4, bob.state);
        BluetoothGattCharacteristic buzz = bobLink.getService(PlayerService.serviceUuid).getCharacteristic(PlayerService.controlUuid);
        buzz.setValue(PlayerService.buildBuzzPacket("3", System.currentTimeMillis()));
        shadowOf(bobLink).getGattCallback().onCharacteristicChanged(bobLink, buzz);
        idleFor(500);
        byte[] order = shadowOf(bobLink).getLatestWrittenBytes();
        assertArrayEquals(HostService.ORDER_TAG, Arrays.copyOf(order, HostService.ORDER_TAG.length));
        assertEquals(2, ByteBuffer.wrap(order, HostService.ORDER_TAG.length, 4).getInt());
    }

    @Test
    public void lockedOutPlayerLocksNobody() {
        GattConnection ann = joinPlayer();
        ann.attempts = -1;
        PlayerFragment fragment = (PlayerFragment) player.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG);
        fragment.getView().findViewById(R.id.window_buzz).dispatchTouchEvent(
                MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        idleFor(100);
        playerNotifies(link, PlayerService.controlUuid);
        assertTrue(hostService.acceptingScans);
        assertNull(host.gameState.buzzedPlayer);
        assertTrue(player.viewModel.buzzState != 2);
    }

    @Test
    public void leavingEndingAndConnectionTrouble() {
        GattConnection ann = joinPlayer();
        byte[] details = playerAnswers(PlayerService.statusUuid);
        player.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        playerNotifies(link, PlayerService.controlUuid);
        assertNull(host.playerAdapter.findPlayer(ann.keyBytes));
        assertEquals(2, ann.mode);

        BluetoothGatt bobLink = scanAndConnect(OTHER_MAC, "Bob".getBytes(StandardCharsets.UTF_8), details, false);
        // A device that never answers the connection: after 25 s the host tells why.
        scan("AA:BB:CC:DD:EE:03", 2);
        idleFor(26000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(host.getString(R.string.conn_timeout_body)));

        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).addDevice(BluetoothProfile.GATT,
                BluetoothProfile.STATE_CONNECTED, adapter.getRemoteDevice(OTHER_MAC));
        host.finishIfStarted();
        idleFor(1000);
        assertEquals(3, hostService.state);
        assertArrayEquals(HostService.REM_TAG, shadowOf(bobLink).getLatestWrittenBytes());
        assertTrue(shadowOf(bobLink).isClosed());
    }
}
