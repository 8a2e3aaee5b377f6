/*
 * Shared setup for Robolectric tests that run the host and player screens in one process and move
 * their Bluetooth traffic by hand. setUp grants permissions, enables the shadow adapter, stores a
 * game and user name, and binds each service to a single instance, so the activities and the test
 * share the same HostService and PlayerService. A test starts the host and then the player. The
 * player's start fills advert, which scan and scanAndConnect build their records from. Radio wraps
 * the host's GATT callback, while notified holds the player's last outgoing notification until
 * playerNotifies delivers it.
 */
package com.bribero.ezbuzzer.services;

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
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import app.buzzer.PlayerFragment;
import ble.gatt.GattConnection;

/**
 * The Bluetooth link for the tests of both sides. Robolectric has no radio, so the test carries the bytes:
 * what the host's GATT client writes goes to the player's PlayerGattCallback, what the player's service notifies goes
 * to the host's HostGattCallback, and the player's read answers fill the characteristics the host reads. Every byte
 * comes from the app's own code on the other side.
 */
public class Link {
    /**
     * HOST_MAC is the address the player's server sees on every request the test forwards;
     * PLAYER_MAC is the device joinPlayer connects to.
     */
    public static final String HOST_MAC = "11:22:33:44:55:66", PLAYER_MAC = "AA:BB:CC:DD:EE:01", OTHER_MAC = "AA:BB:CC:DD:EE:02";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    protected HostService hostService;
    protected PlayerService playerService;
    protected HostActivity host;
    protected PlayerActivity player;
    protected ActivityController<HostActivity> hostScreen;
    protected ActivityController<PlayerActivity> playerScreen;
    /**
     * joinPlayer sets this to the host's connection to PLAYER_MAC. advert is filled only by
     * startPlayer, so scan throws a NullPointerException if it runs first.
     */
    protected BluetoothGatt link;
    protected AdvertiseData advert;
    /** Whether the host's writes still reach the player over Bluetooth. */
    protected boolean radioOn = true;
    /** The value the player's GATT server last sent out as a notification. */
    protected byte[] notified;

    @Before
    public void setUp() {
        // Grants the Bluetooth and location permissions on the shadow application, so permission
        // checks made by the app's code pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(adapter).setEnabled(true);
        // Without this flag the adapter reports no multiple-advertisement support, and
        // getBluetoothLeAdvertiser then gives null, which startPlayer could not read advertising
        // data from.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        // commit writes synchronously, so the game and user name are stored before any activity
        // starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("com.bribero.ezbuzzer.game_name", "Quiz")
                .putString("com.bribero.ezbuzzer.user_name", "Ann").commit();
        // Each service is created once and its binder is returned for every bind to its class, so
        // the activities and the test use the same instances.
        hostService = Robolectric.buildService(HostService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, HostService.class),
                new ComponentName(app, HostService.class), hostService.onBind(new Intent()));
        playerService = Robolectric.buildService(PlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class),
                new ComponentName(app, PlayerService.class), playerService.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // isRunning is static, so without this reset its value would carry into the next test.
        PlayerService.isRunning = false;
    }

    protected static void idleFor(int ms) {
        // Advances the main looper's clock by ms and runs every task due in that span; no real
        // time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected void startHost() {
        // setup() takes the activity through its whole start-up; idling 1 s of looper time then
        // runs what those steps posted.
        hostScreen = Robolectric.buildActivity(HostActivity.class, new Intent(app, HostActivity.class)).setup();
        host = hostScreen.get();
        idleFor(1000);
        // With the relay up, the room arrives over the network and its name goes to the players: wait for it, so it
        // is not written in the middle of a test.
        java.net.URI relay = java.net.URI.create(app.getString(R.string.relay_url));
        // Opening a socket to the relay only probes that it is reachable; if the connect fails,
        // the wait is skipped and roomName may stay null. Otherwise the loop idles and sleeps 20
        // ms up to 500 times, about 10 s of real time, because the relay answers in wall-clock
        // time that idleFor does not advance.
        try (java.net.Socket probe = new java.net.Socket(relay.getHost(), relay.getPort())) {
            for (int i = 0; i < 500 && host.gameState.roomName == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (java.io.IOException | InterruptedException relayDown) {
            // No relay, no room.
        }
    }

    /** Runs the main looper until the relay's answers make the condition true, 10 s at most. */
    protected static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Same bound as in startHost: 500 rounds of 20 ms. The condition is checked once more
        // after the loop, so a change made by the last idle still returns true.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The player screen opens its GATT server; the stack reports the service added, so it advertises. */
    protected void startPlayer() {
        playerScreen = Robolectric.buildActivity(PlayerActivity.class, new Intent(app, PlayerActivity.class)).setup();
        player = playerScreen.get();
        idleFor(1000);
        // The player's server sends its notifications into the test's radio, which keeps the last one.
        Class<?> stack = ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.bluetooth.IBluetoothGatt");
        // The server gets interface id 1 and, in place of its stack binder, a dynamic proxy over
        // the hidden IBluetoothGatt interface.
        ReflectionHelpers.setField(playerService.gattServer, "mServerIf", 1);
        ReflectionHelpers.setField(playerService.gattServer, "mService", java.lang.reflect.Proxy.newProxyInstance(
                stack.getClassLoader(), new Class<?>[]{stack}, (proxy, method, args) -> {
                    // Keeps a copy of the byte array passed as argument 4 of sendNotification, so
                    // later changes to the caller's array do not alter notified.
                    if (method.getName().equals("sendNotification")) notified = ((byte[]) args[4]).clone();
                    // Answers by return type, 0 for int and false for boolean, because a proxy
                    // returning null for a primitive result throws a NullPointerException.
                    return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                }));
        // No stack answers addService here, so the callback is called by hand with GATT_SUCCESS
        // and the service's own definition.
        playerService.gattCallback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, playerService.getPlayerService());
        idleFor(100);
        // The shadow advertiser keeps the data of the last advertising start; scan builds its
        // record from it.
        advert = shadowOf(playerService.bluetoothAdapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
    }

    /** What the player's GATT server answers to a read of this characteristic. */
    protected byte[] playerAnswers(java.util.UUID uuid) {
        // Earlier responses are cleared first, so get(0) is the answer to this request (id 1,
        // offset 0) from HOST_MAC.
        shadowOf(playerService.gattServer).clearResponses();
        playerService.gattCallback.onCharacteristicReadRequest(adapter.getRemoteDevice(HOST_MAC), 1, 0,
                playerService.getPlayerService().getCharacteristic(uuid));
        idleFor(10);
        // If the server sent no response, get(0) throws IndexOutOfBoundsException.
        return shadowOf(playerService.gattServer).getResponses().get(0);
    }

    /** The host scans the player's advertisement, sent from another device when keyShift is not 0. */
    protected void scan(String mac, int keyShift) {
        // Company id 25300 holds the player's key. The clone keeps the shift from changing advert.
        // Adding keyShift to byte 1 gives a key unlike the player's.
        byte[] key = advert.getManufacturerSpecificData().get(25300).clone();
        key[1] += keyShift;
        // Two little-endian AD structures. The first has length 3, type 3 (complete 16-bit UUID
        // list) and the 16-bit service UUID. The second has length 3 plus the key length, type
        // 0xFF, company id 25300 and the key. The 16-bit UUID is bits 32 to 47, so
        // 0000xxxx-0000-1000-8000-00805f9b34fb gives xxxx. With a 6-byte key, raw is 14 bytes and
        // the second length byte is 9.
        byte[] raw = ByteBuffer.allocate(8 + key.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 3).put((byte) 3)
                .putShort((short) (advert.getServiceUuids().get(0).getUuid().getMostSignificantBits() >>> 32))
                .put((byte) (3 + key.length)).put((byte) 0xFF).putShort((short) 25300).put(key).array();
        // parseFromBytes is hidden from the public SDK, so it is called by reflection.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, raw));
        // The result goes straight to the host's scan callback with RSSI -60 and timestamp 0, as
        // if the scanner had reported it.
        host.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(adapter.getRemoteDevice(mac), record, -60, 0L));
    }

    /** Scans and connects; the test is the radio of the link it returns. */
    protected BluetoothGatt scanAndConnect(String mac, byte[] name, byte[] details, boolean toPlayer) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        // A one-slot array lets the interceptor lambda hand the new BluetoothGatt out; it stays
        // null, and null is returned, if the host never connects.
        BluetoothGatt[] gatt = new BluetoothGatt[1];
        // Runs when the host connects to this device. The host-side service comes from
        // PlayerService.createPlayerService, and its buzz and status characteristics carry the
        // given bytes, so the host's reads return them.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt[0] = g;
            ShadowBluetoothGatt shadow = shadowOf(g);
            BluetoothGattService service = PlayerService.createPlayerService();
            service.getCharacteristic(PlayerService.buzzUuid).setValue(name);
            service.getCharacteristic(PlayerService.statusUuid).setValue(details);
            // Notifications are allowed on every characteristic, so the shadow accepts the host's
            // subscriptions.
            for (BluetoothGattCharacteristic c : service.getCharacteristics())
                shadow.allowCharacteristicNotification(c);
            shadow.addDiscoverableService(service);
            // The Radio wraps the host's callback before notifyConnection, so the connection event
            // and everything after it pass through Radio.
            shadow.setGattCallback(new Radio(shadow.getGattCallback(), toPlayer));
            shadow.notifyConnection(mac);
        });
        // The link to the player scans the player's own key (shift 0); any other device advertises
        // a key shifted by 1.
        scan(mac, toPlayer ? 0 : 1);
        // 5 s of looper time lets the connection, service discovery and the host's follow-up reads
        // and writes run.
        idleFor(5000);
        return gatt[0];
    }

    /** The player service's last notification, delivered to the host over its link. */
    protected void playerNotifies(BluetoothGatt gatt, java.util.UUID uuid) {
        BluetoothGattCharacteristic received = gatt.getService(PlayerService.serviceUuid).getCharacteristic(uuid);
        // notified is null until the player's server has sent a notification.
        received.setValue(notified);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, received);
        // Once the host has the value, the player's server is told the notification went out with
        // GATT_SUCCESS, as the stack would report.
        if (playerService.gattCallback != null)
            playerService.gattCallback.onNotificationSent(adapter.getRemoteDevice(HOST_MAC), BluetoothGatt.GATT_SUCCESS);
        idleFor(500);
    }

    /** The player touches its buzzer: the buzz goes over the relay; its Bluetooth copy waits for playerNotifies. */
    protected void playerTouchesBuzzer() {
        // Only ACTION_DOWN at (10, 10) is sent, with no ACTION_UP.
        player.getSupportFragmentManager().findFragmentByTag(PlayerFragment.TAG).getView().findViewById(R.id.window_buzz)
                .dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /** A player with no screen here buzzes over its link; returns what the host last wrote to it. */
    protected byte[] otherPlayerBuzzes(BluetoothGatt gatt) {
        BluetoothGattCharacteristic buzz = gatt.getService(PlayerService.serviceUuid).getCharacteristic(PlayerService.controlUuid);
        // The packet comes from PlayerService.buildBuzzPacket with "3" and the current time, and
        // reaches the host as a notification on controlUuid.
        buzz.setValue(PlayerService.buildBuzzPacket("3", System.currentTimeMillis()));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, buzz);
        idleFor(500);
        // The shadow's last written bytes are whatever the host last sent on this link, from this
        // buzz or earlier.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** Host-side events go to the host's callback; writes and link changes also reach the player's server. */
    private final class Radio extends BluetoothGattCallback {
        /**
         * hostSide is the callback the host passed to connectGatt; toPlayer is true only for the
         * link whose traffic the player's server should see.
         */
        private final BluetoothGattCallback hostSide;
        private final boolean toPlayer;

        Radio(BluetoothGattCallback hostSide, boolean toPlayer) {
            this.hostSide = hostSide;
            this.toPlayer = toPlayer;
        }

        @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The player's server sees the change, from HOST_MAC, before the host's callback runs.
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
            // With radioOn false the write never reaches the player, yet the host still gets its
            // write callback. Otherwise the write goes to the player as request id 2: not
            // prepared, response needed, offset 0, with a copy of the value.
            if (radioOn && toPlayer && playerService.gattCallback != null)
                playerService.gattCallback.onCharacteristicWriteRequest(adapter.getRemoteDevice(HOST_MAC), 2, c, false, true, 0,
                        Arrays.copyOf(c.getValue(), c.getValue().length));
            hostSide.onCharacteristicWrite(gatt, c, status);
        }
    }

    protected GattConnection joinPlayer() {
        startHost();
        startPlayer();
        // The name and details the host reads are the player server's own read answers, so they
        // come from the player's code.
        link = scanAndConnect(PLAYER_MAC, playerAnswers(PlayerService.buzzUuid), playerAnswers(PlayerService.statusUuid), true);
        return hostService.players.get(adapter.getRemoteDevice(PLAYER_MAC));
    }
}
