/*
 * Runs a bound Android service that acts as a BLE GATT server and connectable advertiser for a
 * player device. It keeps a concurrent map of device records keyed by Bluetooth address and one
 * current device chosen from them. Outgoing values go through sendCharacteristic into a FIFO
 * queue. drainWriteQueue sends that queue as notifications one at a time, guarded by writePending
 * and a 1000 ms timeout task. setEnabled, promoteNewHost and disconnectHost change the current
 * device and send JOIN, and the activity hears about changes through tasks posted to the main
 * looper. shutdown sends EXIT to mode 0 devices and posts playerTask after 1000 ms, or calls
 * tearDown at once when no record is in mode 0 or 4.
 */
package com.bribero.ezbuzzer.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.OwnerTask;
import androidx.fragment.app.LinkStepTask;

import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.R;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import ble.gatt.DeviceRecord;
import app.buzzer.DelayedAction;
import app.core.AnalyticsLogger;
import app.core.PlayerCallbacks;
import app.ble.gatt.DispatchTask;
import app.ble.gatt.PlayerGattCallback;
import app.ble.gatt.PlayerTask;

/**
 * Fields are public and shared with the tasks, handlers and callbacks constructed with this
 * instance, so state changed here is read directly by them.
 */
public class PlayerService extends Service {

    private static final String TAG = "PlayerService";

    /**
     * Static, so it is shared across instances; tearDown clears it.
     */
    public static boolean isRunning = false;

    /**
     * BUZZ, EXIT and JOIN encode to 4 bytes each, while UNJ and DTZ encode to 3, so these payloads
     * differ in length.
     */
    public static final byte[] buzzMessage = "BUZZ".getBytes(StandardCharsets.UTF_8);
    public static final byte[] exitMessage = "EXIT".getBytes(StandardCharsets.UTF_8);
    public static final byte[] joinMessage = "JOIN".getBytes(StandardCharsets.UTF_8);
    public static final byte[] unjoinMessage = "UNJ".getBytes(StandardCharsets.UTF_8);
    public static final byte[] dtzMessage =  "DTZ".getBytes(StandardCharsets.UTF_8);

    /**
     * Builds a 14-byte packet: BUZZ, an 8-byte big-endian timestamp (ByteBuffer's default order),
     * a status byte and an id byte. Example: "I7" with time 1000 gives BUZZ, 00 00 00 00 00 00 03
     * E8, 02, 07, and "12" gives status 01 with id 0C.
     */
    public static byte[] buildBuzzPacket(String charID, long currentTime) {
        byte[] timeStamp = ByteBuffer.allocate(Long.BYTES).putLong(currentTime).array();

        byte[] activeStatus = new byte[1];
        byte[] idValue = new byte[1];

        if (charID.startsWith("I") ||
                charID.startsWith("F")) {
            // prefixed id
            activeStatus[0] = 2;
            // The (byte) cast keeps only the low 8 bits, so "F300" stores 44. A null charID, or
            // text that is not a number after the prefix, throws.
            idValue[0] = (byte) Integer.parseInt(charID.substring(1));
        } else {
            // plain numeric id
            activeStatus[0] = 1;
            // An empty or non-numeric charID makes parseInt throw NumberFormatException out of
            // this method.
            idValue[0] = (byte) Integer.parseInt(charID);
        }

        // build the actual message
        byte[] message = new byte[buzzMessage.length + timeStamp.length + 2];
        System.arraycopy(buzzMessage, 0, message, 0, buzzMessage.length);
        System.arraycopy(timeStamp, 0, message, buzzMessage.length, timeStamp.length);
        // The timestamp fills offsets 4 to 11, so the status lands at offset 12 and the id at
        // offset 13.
        System.arraycopy(activeStatus, 0, message, buzzMessage.length +
                                timeStamp.length, activeStatus.length);
        System.arraycopy(idValue, 0, message, buzzMessage.length +
                                timeStamp.length + 1, idValue.length);
        return message;
    }

    // Our UUIDs
    public static UUID controlUuid = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");
    /**
     * createPlayerService builds its characteristics from controlUuid, nameUuid, buzzUuid and
     * statusUuid. These fields are not final, so reassigning one changes what later services and
     * lookups use.
     */
    public static UUID buzzUuid = UUID.fromString("8dfbf6d8-ac90-4785-8aa6-e14a9486dca8");
    public static UUID nameUuid = UUID.fromString("73424ac5-7e79-4fa7-818c-ec79da894225");
    public static UUID statusUuid  = UUID.fromString("00002b2c-0000-1000-8000-00805f9b34fb");
    public static UUID extraUuid = UUID.fromString("00004f2c-0000-1000-8000-00805f9b34fb");

    /**
     * createPlayerService attaches the config descriptor to control, the name descriptor to name
     * and the buzz descriptor to buzz; status gets no descriptor.
     */
    public static UUID configDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static UUID buzzDescriptorUuid = UUID.fromString("11fc12fd-eaca-4b76-bcb6-4f17ab776990");
    public static UUID nameDescriptorUuid = UUID.fromString("94cefe68-41cf-4a5b-89d5-b7ea0b689a25");
    public static UUID extraDescriptorUuid = UUID.fromString("00004f2f-0000-1000-8000-00805f9b34fb");

    public static final UUID idUuid = UUID.fromString("25773dbe-9eee-11ec-b909-0242ac120002");
    public static final UUID hostUuid = UUID.fromString("f4e7e5a8-9eee-11ec-b909-0242ac120002");
    /**
     * serviceUuid names the GATT service that getPlayerService looks up, while advertisements
     * carry advertiseUuid instead.
     */
    public static final UUID serviceUuid = UUID.fromString("95b2f3b5-8b2e-4e5a-9616-73e8f58c9075");
    public static final UUID advertiseUuid = UUID.fromString("00004296-0000-1000-8000-00805F9B34FB");

    /**
     * The names the two sides use for the same characteristic. Commands go both ways over the
     * control characteristic; the host writes its game name to nameUuid, reads the player name from
     * buzzUuid and the device details from statusUuid. hostUuid and idUuid never go over the air:
     * they only tag updates handed to the player and host screens.
     */
    public static final UUID COMMAND_UUID = controlUuid, MESSAGE_CHARACTERISTIC = controlUuid,
            PLAYER_SERVICE_UUID = controlUuid, WEB_CHANNEL = controlUuid,
            READ_CHARACTERISTIC = buzzUuid, DATA_UUID = buzzUuid, NAME_UUID = buzzUuid, PLAYER_NAME_UUID = buzzUuid,
            NOTIFY_CHARACTERISTIC = nameUuid, GAME_NAME_COMMAND = nameUuid, PLAYER_ID_UUID = nameUuid,
            SECONDARY_READ_CHARACTERISTIC = statusUuid, STATUS_UUID = statusUuid, DEVICE_DETAILS_UUID = statusUuid, HOST_FOUND_UUID = statusUuid,
            CONFIG_DESCRIPTOR = configDescriptorUuid, READ_DESCRIPTOR = buzzDescriptorUuid, NOTIFY_DESCRIPTOR = nameDescriptorUuid,
            HOST_UUID = hostUuid, PLAYER_INFO_UUID = idUuid, SERVICE_UUID = serviceUuid;
    /**
     * Each alias is the same array object as the original, so changing an element through one
     * changes it for all.
     */
    public static final byte[] BUZZ_MESSAGE = buzzMessage, BUZZ_PREFIX = buzzMessage, JOIN_MESSAGE = joinMessage, EXIT_MESSAGE = exitMessage,
            LEAVE_MESSAGE = unjoinMessage;
    /**
     * Starts the device details answer, which the host checks before it reads the fields.
     */
    public static final byte[] PROTOCOL_HEADER = "EZB".getBytes(StandardCharsets.UTF_8), STATUS_PREFIX = PROTOCOL_HEADER;

    /**
     * Gives clients that bind in the same process this instance itself, so they call its public
     * methods and read its fields directly.
     */
    public final class LocalBinder extends Binder {
        public final PlayerService getService() {
            return PlayerService.this;
        }
    }

    public final LocalBinder localBinder = new LocalBinder();

    @Override
    public final IBinder onBind(Intent intent) {
        // Every bind gets the same binder object.
        return localBinder;
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // Unbinding starts shutdown. Returning true asks the system to call onRebind when a client
        // binds again.
        shutdown();
        return true;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is ignored; START_STICKY asks the system to recreate the service if it is
        // killed.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        // shutdown may already have run; the stopping flag makes this call only cancel
        // pendingRunnable.
        shutdown();
        super.onDestroy();
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // Swiping the app's task away runs the same shutdown as unbinding.
        shutdown();
    }

    // The Live Devices
    public BluetoothDevice currentDevice = null;

    /**
     * Set to the state argument of each sendCharacteristic call that finds its characteristic, and
     * to 4 by shutdown.
     */
    public int connectionState = BluetoothGattServer.STATE_DISCONNECTED;
    /**
     * Size of the random key getPlayerKey makes when no activity is attached; that key becomes the
     * advertised manufacturer data.
     */
    public int playerKeyLength = 10;

    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothGattServer gattServer;
    public BluetoothLeAdvertiser advertiser;
    public boolean advertisingEnabled = false;

    public PlayerCallbacks callbacks;

    /**
     * Activity updates, write timeouts, retries and the delayed shutdown task all go through this
     * handler, so they run on the main thread in posting order.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * While true, drainWriteQueue sends nothing. It is set when a write is taken from the queue
     * and cleared here only on failure or when no server exists.
     */
    public boolean writePending = false;
    /**
     * Latches once shutdown starts, so later shutdown calls stop after cancelling pendingRunnable.
     */
    public boolean stopping;

    /**
     * Keyed by the device address string; every lookup in this class uses getAddress() as the key.
     */
    public final ConcurrentHashMap<String,DeviceRecord> devices  = new ConcurrentHashMap<>();
    public final ConcurrentLinkedQueue<PendingWrite> writeQueue = new ConcurrentLinkedQueue<>();

    /**
     * These are single instances so removeCallbacks can cancel exactly the one that was posted.
     * writeTimeoutTask is posted 1000 ms after each notification and removed when the queue is
     * drained again or a send fails.
     */
    public final AddServiceTask addServiceTask = new AddServiceTask(this);
    public final PlayerTask playerTask = new PlayerTask(this, 0);
    public final OwnerTask writeTimeoutTask = new OwnerTask(this, 8);

    public int writeFailures;
    /**
     * Counts the 500 ms retries posted for a missing advertiser. After 6 retries advertiserFailed
     * is set, which stops any further retries or reports.
     */
    public int advertiserRetries;
    public boolean advertiserFailed;
    /**
     * Removed from the handler at the start of every shutdown call, even a repeated one.
     */
    public Runnable pendingRunnable;
    public PlayerGattCallback gattCallback = null;
    /**
     * Holds DeviceTask kind 9, the 10 s wait for a dropped current host to come back.
     */
    public Runnable pendingTimeout;
    /**
     * joinRoom sets webConnected and updateStatus sets socketError.
     */
    public boolean isRecreating, serverStarted, autoReconnect, webConnected, socketError;
    public int buzzStatus;
    /**
     * Lowered by one for each DATA_TOO_LARGE advertising failure; at 2 advertising gives up.
     */
    public int advertiseLevel = 4;

    public PlayerService() {
        super();
    }

    // Reflect the state of the service back to the activity
    public final void notifyActivity(BluetoothDevice device, UUID uuid, byte[] value) {
        // Dispatch is posted rather than run, so the activity sees the update after the caller
        // returns. With no callbacks attached, the update is dropped, not queued.
        if (callbacks != null )
            mainHandler.post(new DispatchTask(this, device, uuid, value,0));
    }


    // count of all devices we could talk to
    public final int countAvailable()  {
        int available = 0;
        for ( var d : devices.values()  ) {
            // Enabled mode 0 records count, and the current device counts in mode 0 or 3 even when
            // disabled. Example: a current host in mode 3 adds 1, while a disabled mode 0 record
            // that is not current adds 0.
            if ( (d.enabled && d.mode == 0 ) || isCurrentDevice(d) ) {
                if (d.mode == 0 || d.mode == 3)
                    available += 1;
            }
        }
        return available;
    }

    public final boolean hasPendingHost() {
        for ( var d: devices.values() ) {
            // True as soon as any record is in mode 4.
            if ( d.mode == 4 )
                return true;

        }
        return false;
    }

    // Promote Another Device
    public final void promoteNewHost() {
        // The host is cleared first, so when no record qualifies the activity receives an empty
        // hostUuid update at the end.
        currentDevice = null;
        for ( var d : devices.values() ) {
            // Candidates are enabled records in mode 0. The loop takes the first one in the map's
            // iteration order, which is not insertion order, then breaks.
            if ( d == null || !(d.enabled && d.mode == 0 ) || gattServer == null || isCurrentDevice(d) )
                continue;

            currentDevice = d.device;
            // currentDevice stays set to this device even if sendCharacteristic refuses the JOIN.
            sendCharacteristic(currentDevice, controlUuid, joinMessage, 0);
            if (gattServer == null)
                continue;

            BluetoothGattService service = getPlayerService();
            if ( service != null ) {
                // The activity receives the record's name as UTF-8, tagged with nameUuid, only
                // when the service has that characteristic; the value is not read from the
                // characteristic.
                BluetoothGattCharacteristic nameChar = service.getCharacteristic(nameUuid);
                if ( nameChar != null )
                    notifyActivity(d.device, nameChar.getUuid(), d.getName().getBytes(StandardCharsets.UTF_8));
            }
            break;
        }
        if ( currentDevice == null )
            notifyActivity(null, hostUuid, new byte[0]);
    }

    // Disconnect the old host
    public final void disconnectHost(String hostAddress, String hostWebID) {

        // Looks up by address first, then by the web id stored in alias. If several records share
        // that alias, the last one iterated is used.
        DeviceRecord d = devices.get(hostAddress);
        if ( d == null && hostWebID != null) {
            for (var c : devices.values())
                if ( hostWebID.equals(c.alias) )
                    d = c;
        }
        Log.i(TAG, "Disconnecting Old Host: " + ((d == null) ? ("NOBODY! WebID:" + hostWebID) : d.getName() ));
        if (d != null) {
            Log.i(TAG, "Disconnecting old host " + d.getName());
            // Mode 2 leaves the record out of promotion, availability counting and the shutdown
            // EXIT set, since each of those looks for mode 0 (or 3 or 4). If the record was the
            // host, another one is promoted.
            d.mode = 2;
            d.pairing = false;
            if (isCurrentDevice(d))
                promoteNewHost();
        }
    }

    /**
     * A web host is recorded on the device record under its web id, and counts as pairing.
     */
    public final void addWebHost(String address, String webId) {
        DeviceRecord d = devices.get(address);
        if (d != null)
            d.alias = webId;
        // setPairing runs even when no record has this address, so a record whose alias already
        // equals webId is still marked as pairing.
        setPairing(address, webId);
    }

    /**
     * The room the current host shared with CHA, or null.
     */
    public final String getRoom() {
        DeviceRecord d = (currentDevice == null ) ? null : devices.get(currentDevice.getAddress());
        return d == null ? null : d.room;
    }

    /**
     * A null hostWebId is this player's own join coming back; otherwise the host joined the room
     * and its web id is kept on the current host's record.
     */
    public final void joinRoom(String room, String hostWebId) {
        // A null room, no current host, or a host record without a room all make getRoom return
        // null, so the call is ignored.
        if (room == null || !room.equals(getRoom()))
            return;
        // currentDevice cannot be null here, because getRoom only returns a non-null room through
        // it.
        DeviceRecord d = devices.get(currentDevice.getAddress());
        if (hostWebId == null)
            webConnected = true;
        else if (d != null) {
            d.alias = hostWebId;
            d.pairing = true;
        }
    }

    public final boolean isWebConnected() {
        return webConnected;
    }

    public final boolean isSocketError() {
        return socketError;
    }

    public final void updateStatus(String status) {
        // Any non-empty status marks a socket error; null or "" clears it.
        socketError = status != null && !status.equals("");
    }

    /**
     * After the EXIT notice went out, the teardown does not wait for the delayed task once no
     * device in mode 0 or 4 is left.
     */
    public final void restartScan() {
        // A single record in mode 0 or 4 leaves teardown to the delayed task.
        for (var d : devices.values())
            if (d.mode == 0 || d.mode == 4)
                return;
        tearDown();
    }

    public final void stopAdvertising() {
        if (advertiser != null) {
            try {
                // The same advertiseCallback instance passed to startAdvertising must be given
                // here so the platform can find the advertisement to stop.
                advertiser.stopAdvertising(advertiseCallback);
            } catch (SecurityException e) {
                AnalyticsLogger.logError("SecurityP6");
            }
        }
    }

    public final boolean isHostConnected() {
        DeviceRecord d = (currentDevice == null ) ? null : devices.get(currentDevice.getAddress());
        // True only when the current host's record exists and is in mode 3.
        return d != null && d.mode == 3;
    }

    public final String getConnectedAddress() {
        // Scans the records for the current device's address rather than using it as a map key,
        // and returns null when there is no host or no record.
        for ( var d : devices.values()) {
            if (isCurrentDevice(d)) {
                return d.getAddress();
            }
        }
        return null;
    }

    public final String getHostAddress() {
        for ( var d : devices.values() ) {
            // Same scan as getConnectedAddress, but the record must also be pairing.
            if ( isCurrentDevice(d) && d.pairing )
                return d.getAddress();
        }
        return null;
    }

    public final boolean isHostFree() {
        DeviceRecord d = (currentDevice == null ) ? null : devices.get(currentDevice.getAddress());
        // True with no host or no record for it, and for a host record in any mode other than 0.
        return (d == null) || d.mode != 0;
    }

    public final boolean isHostReady() {
        DeviceRecord d = (currentDevice == null ) ? null : devices.get(currentDevice.getAddress());
        return d != null && d.pairing;
    }

    public final boolean isCurrentDevice(DeviceRecord d) {
        // Compares addresses, not object identity, so a different BluetoothDevice object with the
        // same address matches. A record without a device never matches.
        return d.device != null && currentDevice != null && d.device.getAddress().equals(currentDevice.getAddress());
    }

    public final void setPairing(String currHost, String hostId) {
        // Marks every record matching either the address or the alias. A null address does
        // nothing, even when hostId is given.
        if ( currHost == null )
            return;
        for ( var d : devices.values() )  {
            if (currHost.equals(d.getAddress()) || (hostId != null && hostId.equals(d.alias))) {
                if (!d.pairing) {
                    d.pairing = true;
                }
            }
        }
    }

    public final void clearPairing(String hostId) {
        if ( hostId == null )
            return;
        for ( var d : devices.values() )  {
            // An empty hostId matches every record and clears all pairing; otherwise only records
            // whose alias equals hostId are cleared.
            if ( hostId.equals("") || hostId.equals(d.alias) ) {
                if (d.pairing) {
                    d.pairing = false;
                }
            }
        }
    }

    /**
     * When there is no current device, an enabled record's device becomes current, the activity is
     * told, and JOIN is sent.
     */
    public final void setEnabled(String address, boolean enabled) {
        DeviceRecord d = devices.get(address);
        if ( d != null ){
            // Disabling the current host's record leaves currentDevice unchanged here.
            d.enabled = enabled;
            if ( currentDevice == null && enabled ) {
                currentDevice = d.device;
                notifyActivity(currentDevice, hostUuid, new byte[0]);
                sendCharacteristic(currentDevice, controlUuid, joinMessage, 0);
            }
        }
    }

    public final byte[] getPlayerKey() {
        // callbacks must be a PlayerActivity because it is cast. The returned array is then the
        // view model's playerId array itself, whose length need not be playerKeyLength. Without an
        // activity, each call makes a new random key.
        byte[] key = new byte[playerKeyLength];
        if ( callbacks != null ) {
            key = ((PlayerActivity) callbacks).viewModel.playerId;
        }
        else
            new Random().nextBytes(key);
        return key;
    }

    public final BluetoothGattService getPlayerService() {
        BluetoothGattService service = null;
        // Returns null when there is no server or the lookup throws, so callers must check the
        // result.
        if (gattServer == null)
            return null;
        try {
            service = gattServer.getService(serviceUuid);
        } catch (Exception e) {
            Log.i(TAG, "Exception getting Player Service!");
        }
        return service;
    }

    // Queue a notification of the characteristic to the device unless it is leaving
    public final boolean sendCharacteristic(BluetoothDevice device, UUID uuid, byte[] value, int state) {
        // Returns false for a null device, for a device with no record, and for a record in mode 1
        // or 4. It returns true when the write is queued but also when the server, service or
        // characteristic is missing, so true does not mean a write was queued.
        if (device == null)
            return false;
        if (gattServer != null) {
            BluetoothGattService service = getPlayerService();
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                if (characteristic != null) {
                    // connectionState and the characteristic's value change even when the write is
                    // then refused below.
                    connectionState = state;
                    characteristic.setValue(value);
                    DeviceRecord d = devices.get(device.getAddress());
                    if (d != null && d.mode != 1 && d.mode != 4) {
                        // The value is kept on the PendingWrite because the next call overwrites
                        // the shared characteristic's value before this write is sent.
                        PendingWrite w = new PendingWrite();
                        w.device = device;
                        w.characteristic = characteristic;
                        w.value = value;
                        writeQueue.add(w);
                        // Sends at once unless an earlier write is still out.
                        drainWriteQueue();
                        return true;
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public final void shutdown() {
        // This runs before the stopping check, so every call cancels pendingRunnable.
        mainHandler.removeCallbacks(pendingRunnable);

        if ( stopping )
            return;
        stopping = true;
        currentDevice = null;
        // The host is cleared before EXIT goes out; the EXIT sends still work because
        // sendCharacteristic only needs the server and the record.
        gattCallback = null;

        connectionState = 4;
        // If nobody needs to be told to disconnect, tear down immediately.
        // Otherwise send EXIT to the connected devices and run the delayed task after 1000ms.
        int countDisconnectables  = 0;

        for ( var d : devices.values() ) {
            if (d.mode == 0 || d.mode == 4) {
                countDisconnectables += 1;
            }
        }
        if ( countDisconnectables == 0 )
            tearDown();
        else {
            // The delayed task is posted before the EXIT sends, which only queue. Mode 4 records
            // keep the service waiting but get no EXIT, since sendCharacteristic refuses them.
            mainHandler.postDelayed(playerTask, 1000);
            for (var d : devices.values()) {
                if (d.mode == 0)
                    sendCharacteristic(d.device, controlUuid, exitMessage, 4);
            }
        }
    }

    public final void tearDown() {

        // Cancels the delayed shutdown task so it cannot run after teardown, for example when
        // restartScan calls this directly.
        mainHandler.removeCallbacks(playerTask);

        // stop advertising
        if ( advertiser != null ) {
            try {
                advertiser.stopAdvertising(advertiseCallback);
            } catch (SecurityException e) {
                AnalyticsLogger.logError("SecurityP6");
            }
        }
        advertiser = null;

        // Stop the gatt Server
        if (gattServer != null) {
            try {
                // The service is removed and the server closed only while the adapter is enabled;
                // the gattServer reference is dropped below either way.
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    gattServer.removeService(createPlayerService());
                    gattServer.close();
                }
            } catch (SecurityException e) {
                AnalyticsLogger.logError("SecurityP4");
            } catch (Exception e) {
                Log.i(TAG, "Exception in Stop server!");
            }
        }

        currentDevice = null;

        // Records and host are forgotten. stopSelf lets the system destroy the service once no
        // client is bound, and the onDestroy that follows calls shutdown, which returns early
        // because stopping is set.
        devices.clear();
        isRunning = false;
        gattServer = null;

        stopSelf();
    }

    /**
     * reportFailures decides whether failures are acted on. Without it, a missing advertiser returns
     * silently.
     */
    public final void startAdvertising(boolean reportFailures) {
        // bluetoothAdapter must already be set, since it is used here without a null check.
        if (advertiser == null)
            advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();

        // The adapter must be both in STATE_ON and enabled. With reportFailures false, an adapter
        // that is off falls through to the checks below.
        boolean isBtEnabled = (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) && bluetoothAdapter.isEnabled();

        if (!isBtEnabled && reportFailures) {
            Toast.makeText(this, getString(R.string.bluetooth_off), Toast.LENGTH_LONG).show();
            shutdown();
            if (callbacks != null)
                ((PlayerActivity)callbacks).onConnectionStateChanged(1);
            return;
        }

        if ( advertiser == null ) {

            String advertisingFailed = !bluetoothAdapter.isEnabled() ? getString(R.string.bluetooth_off) : getString(R.string.bluetooth_failed);
            String advertPermission = bluetoothAdapter.isMultipleAdvertisementSupported() ? "1" : "0";
            // Only when reportFailures is true and advertising has not already failed does a miss
            // post PlayerTask kind 1 after 500 ms, up to 6 times. The seventh miss shows a toast,
            // logs, shuts down and reports state 1 to the activity.
            if ( !advertiserFailed ) {
                if ( reportFailures ) {
                    if (advertiserRetries < 6) {
                        advertiserRetries += 1;
                        mainHandler.postDelayed(new PlayerTask(this, 1), 500L);
                    } else {
                        advertiserFailed = true;
                        Toast.makeText(this, advertisingFailed, Toast.LENGTH_LONG).show();
                        // The log code ends with one digit for multiple-advertisement support and
                        // one for whether the adapter is enabled.
                        AnalyticsLogger.logError("NullAdvP" + advertPermission + (!bluetoothAdapter.isEnabled() ? "0" : "1"));
                        shutdown();
                        if ( callbacks != null )
                            ((PlayerActivity)callbacks).onConnectionStateChanged(1);
                    }
                }
            }
            return;
        }

        byte[] key = getPlayerKey();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int advertMode = AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;
        // The btPower preference lowers TX power from high to medium. Low latency, connectable and
        // a zero timeout keep advertising until it is stopped.
        int txPower = settings.getBoolean(getString(R.string.pref_btPower), false) ?
                    AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM : AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
        AdvertiseSettings advertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(advertMode)
                .setTxPowerLevel(txPower)
                .setConnectable(true)
                .setTimeout(0)
                .build();
        ParcelUuid advUuid = new ParcelUuid(advertiseUuid);
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(advUuid)
                .addManufacturerData(25300, key)
                .build();

        // When the adapter is not fully on, this path shuts down whatever reportFailures is.
        if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            try {
                // Success or failure is reported later through advertiseCallback, not here.
                advertiser.startAdvertising(advertiseSettings, advertiseData, advertiseCallback);
            }  catch (SecurityException e) {
                AnalyticsLogger.logError("SecurityP5");
            }
        } else {
            AnalyticsLogger.logError("BtOffP" + bluetoothAdapter.getState());
            Toast.makeText(this, getString(R.string.bluetooth_off), Toast.LENGTH_LONG).show();
            shutdown();
            if ( callbacks != null )
                ((PlayerActivity)callbacks).onConnectionStateChanged(1);
        }
    }

    public final void drainWriteQueue() {
        // Returns while a notification is out, so writes leave one at a time.
        if (writePending )
            return;

        // The previous write's timeout is removed before deciding whether to send the next one.
        mainHandler.removeCallbacks(writeTimeoutTask);
        if ( writeQueue.size() == 0 )
            return;

        // With the adapter off the queue is kept for a later call; a null adapter does not stop
        // sending.
        if ( bluetoothAdapter != null && !bluetoothAdapter.isEnabled() )
            return; // can't do anything here!

        writePending = true;
        PendingWrite w = writeQueue.poll();


        var characteristic = ( w == null ) ? null : w.characteristic;
        var device = ( w == null ) ? null : w.device;
        if ( device == null || characteristic == null)
            return;

        try {
            // Without a server, the polled entry is dropped and the next one is tried recursively,
            // which ends when the queue is empty.
            if (gattServer == null) {
                writePending = false;
                drainWriteQueue();
                return;
            }
            // time out the write after 1000ms
            mainHandler.postDelayed(writeTimeoutTask, 1000);
            boolean success = false;

            try {
                // Each write goes out with its own value, not the latest one set on the
                // characteristic. A false confirm flag sends a notification, not an indication.
                characteristic.setValue(w.value);
                success = gattServer.notifyCharacteristicChanged(device, characteristic, false);
            } catch (Exception ex) {
                Log.i(TAG, "Cannot notify characteristic changed!");
            }
            if ( !success ) {
                writePending = false;
                mainHandler.removeCallbacks(writeTimeoutTask);

                writeFailures += 1;
                // The first and second consecutive failures pass the write to LinkStepTask after 20 ms. On
                // the third, the counter resets, the write is not reposted and the queue moves on.
                // The counter is shared across all devices.
                if (writeFailures < 3) {
                    mainHandler.postDelayed(new LinkStepTask(8, this, w), 20);
                } else { // repeated failures
                    writeFailures = 0;
                    AnalyticsLogger.logInfo("ActErrP",null);
                    drainWriteQueue();
                }
             }
            else {
                // Any success resets the shared failure count. writePending stays set, so this
                // method sends nothing more until it is cleared.
                writeFailures = 0;
            }
        } catch (SecurityException e) {
            // After a refused permission, the entry is dropped and the queue moves on to the next
            // write.
            AnalyticsLogger.logError("WriteCharP");
            writePending = false;
            drainWriteQueue();
        } catch (Exception ex) {
            writePending = false;
            drainWriteQueue();
        }
    }

    public static void sendGattResponse(PlayerService service, BluetoothDevice device, int requestId,
                                         int status, int offset, byte[] value) {
        // Does nothing without a server or a device.
        if (service.gattServer != null && device != null) {
            try {
                service.gattServer.sendResponse(device, requestId, status, offset, value);
            } catch (SecurityException e) {
                AnalyticsLogger.logError("SecurityP2");
            } catch (Exception e) {
                // The log code is SR, then D when the value is null, then characters 20 to 28 of
                // the exception text when that text is longer than 30 characters, otherwise the
                // whole text.
                AnalyticsLogger.logError("SR" + (value == null ? "D" : "") + (e.toString().length() > 30 ? e.toString().substring(20, 29) : e.toString()));
            }
        }
    }

    /**
     * Builds a new object on each call. Control and name can be read, written and notified; buzz
     * and status can only be read and notified.
     */
    public static BluetoothGattService createPlayerService() {
        // Create a new service for the Player
        BluetoothGattService playerService = new BluetoothGattService(serviceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // We Notify
        BluetoothGattCharacteristic controlCharacteristic= new BluetoothGattCharacteristic(
                controlUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor d1  = new BluetoothGattDescriptor(configDescriptorUuid, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        controlCharacteristic.addDescriptor(d1);
        playerService.addCharacteristic(controlCharacteristic);

        // name
        BluetoothGattCharacteristic playerNameCharacteristic = new BluetoothGattCharacteristic(
                nameUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor d2 = new BluetoothGattDescriptor(
                nameDescriptorUuid, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        playerNameCharacteristic.addDescriptor(d2);
        playerService.addCharacteristic(playerNameCharacteristic);

        // Buzz: Notify and Read
        BluetoothGattCharacteristic buzzCharacteristic  = new BluetoothGattCharacteristic(
                buzzUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ );
        BluetoothGattDescriptor d3 = new BluetoothGattDescriptor(buzzDescriptorUuid, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        buzzCharacteristic.addDescriptor(d3);
        playerService.addCharacteristic(buzzCharacteristic);

        // Status: Notify and Read
        BluetoothGattCharacteristic statusCharacteristic = new BluetoothGattCharacteristic(
                statusUuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        playerService.addCharacteristic(statusCharacteristic);
        return playerService;
    }

    /**
     * The payload is stored here and set on the characteristic when the write goes out.
     */
    public static final class PendingWrite {
        public BluetoothDevice device;
        public BluetoothGattCharacteristic characteristic;
        public byte[] value;
    }

    public static boolean hasPendingDevice(PlayerService s) {
        // True if any record is in mode 3 or 4.
        boolean hasPendingDevice = false;
        for ( var d : s.devices.values()  ) {
            if (d.mode == 3 || d.mode == 4)
                hasPendingDevice = true;
        }
        return hasPendingDevice;
    }
    /**
     * The one instance used for both starting and stopping advertising.
     */
    public AdvertiseCallback advertiseCallback = new AdvertiseCallbackHandler();

    public final class AdvertiseCallbackHandler extends AdvertiseCallback {
        public final PlayerService service = PlayerService.this;

        @Override
        public final void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            Log.i(TAG, "Advertising Failed To start: Code " + errorCode);

            // A data-too-large failure is handed to DelayedAction on the main thread, and the
            // service keeps running.
            if ( errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
                mainHandler.post(new DelayedAction(errorCode,1, this));
            }
            else if ( errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS &&
                currentDevice == null && hasPendingDevice(PlayerService.this)) {
                String msg = "AdInitP" + errorCode + "I";
                AnalyticsLogger.logError(msg);
                mainHandler.post(new OwnerTask(this, 9));
                shutdown();
                if (callbacks != null)
                    ((PlayerActivity) callbacks).onConnectionStateChanged(1);
            }
            else if ( errorCode != AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED ){
                // Already-started is ignored. Any other code shows a toast, logs AdInitP plus the
                // code, shuts down and reports state 1.
                Toast.makeText(PlayerService.this, getString(R.string.bluetooth_advert_failed), Toast.LENGTH_LONG).show();
                String msg = "AdInitP" + errorCode;
                AnalyticsLogger.logError(msg);
                shutdown();
                if (callbacks != null)
                    ((PlayerActivity) callbacks).onConnectionStateChanged(1);
            }
        }

        @Override
        public final void onStartSuccess(AdvertiseSettings settingsInEffect) {

            super.onStartSuccess(settingsInEffect);
            // Success only logs, so advertiserRetries and advertiserFailed keep their values.
            Log.i(TAG, "Advertising Started successfully!");
        }
    }

}
