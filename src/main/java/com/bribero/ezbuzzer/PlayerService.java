/*
 * Runs this device as a Bluetooth LE GATT server that remote hosts connect to, and tracks those
 * hosts. startServer opens the server and posts addServiceTask. When the system confirms with
 * onServiceAdded, connectable advertising starts. A host joins by writing the game-name
 * characteristic: it is recorded in hosts by address, and the first one becomes hostDevice.
 * Outgoing control messages go through sendNotification, which keeps only one notification in
 * flight through notifyState and queues the rest in pendingQueue. onNotificationSent releases
 * notifyState and replays the queue. On exit, notifyExit sends the exit payload and arms a
 * timeout, and stopServer tears everything down.
 */
package com.bribero.ezbuzzer;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import h3.DisconnectTask;
import h3.BuzzSession;
import h3.ConnectedTask;
import h3.ServerStartTask;
import h3.ExitTimeoutTask;
import h3.HostRecord;
import h3.GattTask;
import h3.WriteForwardTask;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayerService extends Service {
    /**
     * Control payloads, encoded as UTF-8 bytes. sendNotification writes them into the control
     * characteristic: joinPayload from connectHost, switchHost and the notifyState 4 follow-up,
     * and exitPayload from notifyExit.
     */
    public static final byte[] buzzPayload = "BUZZ".getBytes(StandardCharsets.UTF_8);
    public static final byte[] exitPayload = "EXIT".getBytes(StandardCharsets.UTF_8);
    public static final byte[] joinPayload = "JOIN".getBytes(StandardCharsets.UTF_8);
    public static final byte[] unjoinPayload = "UNJ".getBytes(StandardCharsets.UTF_8);
    /**
     * Characteristic UUIDs used both by createGattService and by the lookups in sendNotification
     * and the GATT callbacks. Changing one here changes both sides together.
     */
    public static UUID controlUuid = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");
    public static UUID playerNameUuid = UUID.fromString("8dfbf6d8-ac90-4785-8aa6-e14a9486dca8");
    public static UUID gameNameUuid = UUID.fromString("73424ac5-7e79-4fa7-818c-ec79da894225");
    /**
     * Descriptor UUIDs attached one per characteristic in createGattService. The callbacks answer
     * reads and writes on them without keeping any value.
     */
    public static UUID controlDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static UUID playerNameDescriptorUuid = UUID.fromString("11fc12fd-eaca-4b76-bcb6-4f17ab776990");
    public static UUID gameNameDescriptorUuid = UUID.fromString("94cefe68-41cf-4a5b-89d5-b7ea0b689a25");
    // Local UUID for identifying the service
    public static final UUID serviceUuid = UUID.fromString("95b2f3b5-8b2e-4e5a-9616-73e8f58c9075");
    /**
     * The advertisement carries this UUID, not serviceUuid. A scanner filtering on serviceUuid
     * will not match the advert and only finds that UUID after connecting.
     */
    public static final UUID advertiseServiceUuid = UUID.fromString("00004296-0000-1000-8000-00805F9B34FB");
    /**
     * Static, so it is shared by every instance. It becomes true only at the end of a startServer
     * call that has a GATT server, and stopServer clears it.
     */
    public static boolean serverActive;
    // Binder given to clients
    public final IBinder binder = new LocalBinder();
    /**
     * Known hosts keyed by Bluetooth address, with record.state 0 connected, 1 dropped, 2 leaving
     * on purpose. A game-name write adds an entry; switchHost, a disconnect in state 2 and
     * stopServer remove entries.
     */
    public final ConcurrentHashMap<String, HostRecord> hosts = new ConcurrentHashMap<>();
    public BluetoothGattServer gattServer;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeAdvertiser advertiser;
    /**
     * The single current host; null means none is chosen. connectHost and the first game-name
     * write set it only when it is null, and switchHost and stopServer clear it.
     */
    public BluetoothDevice hostDevice = null;
    /**
     * 0 means no notification is awaiting onNotificationSent; otherwise it holds the state
     * argument of the one in flight. onNotificationSent acts specially on 4 and 6.
     */
    public int notifyState = 0;
    /**
     * Makes a second notifyExit return at once and makes any host disconnect shut the server down.
     * startServer and a completed state 6 notification reset it.
     */
    public boolean exiting;
    /**
     * When true, onTaskRemoved and onUnbind do not start the exit sequence.
     */
    public boolean detached = false;
    public BuzzSession playerProfile;
    public long lastEventTime = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the service. Callback
     * work posted here therefore runs there rather than on the Bluetooth binder thread.
     */
    public final Handler handler = new Handler();
    /**
     * FIFO of notifications refused while another was in flight. Entries are appended at the end
     * and taken from index 0.
     */
    public final ArrayList<PendingNotification> pendingQueue = new ArrayList<>();
    /**
     * Posted by startServer when the service is not yet registered, and removed in onServiceAdded.
     * It does nothing if the server has been closed in between.
     */
    public Runnable addServiceTask = new Runnable() {
        @Override
        public void run() {
            Log.i("PlayerService", "Adding Player Service");
            if (gattServer != null)
                gattServer.addService(createGattService());
        }
    };

    /**
     * Drops writes from a null device or before playerProfile is set. Otherwise it hands the write
     * to WriteForwardTask on handler, so the GATT callback returns quickly.
     */
    public final void forwardCharacteristicWrite(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                                 byte[] value) {
        if (playerProfile == null || device == null)
            return;
        handler.post(new WriteForwardTask(this, device, characteristic, value));
    }

    /**
     * Closing the app's task counts as leaving the game unless an exit is already running or the
     * service is detached.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i("PlayerService", "Task was removed!");
        if (!exiting && !detached) {
            Log.i("PlayerService", "Calling notifyExit from onTaskRemoved");
            notifyExit();
        }
    }

    /**
     * Starts the exit sequence at most once per server session, because exiting stays true until
     * startServer or onNotificationSent resets it.
     */
    public void notifyExit() {
        if (exiting)
            return;

        Log.i("PlayerService", "Notify Exit beginning!");

        exiting = true;
        // With no hosts there is nobody to notify, so the server closes and the service stops
        // itself at once.
        if (hosts.size() == 0) {
            stopServer(true);
            return;
        }

        // Fallback: if neither the exit notification's completion nor a disconnect arrives within
        // 1.5 s, exitTimeoutTask runs. stopServer cancels it.
        handler.postDelayed(exitTimeoutTask, 1500);

        for (HostRecord host : hosts.values()) {
            // 0: connected, 2: leaving on purpose
            if (host.state == 0) {
                host.state = 2;
                sendNotification(host.device, PlayerService.controlUuid, PlayerService.exitPayload, 6);
                return;
            }
        }

        // Reached only when no host is in state 0, for example when every host is already marked
        // 1.
        stopAdvertising();
        notifyState = 0;
    }

    /**
     * Ordered broadcast, so receivers run one at a time in priority order. status -1 is passed
     * where no GATT status applies.
     */
    public final void sendPlayerBroadcast(String action, String deviceAddress, int status) {
        Intent bluetoothIntent = new Intent(action);
        bluetoothIntent.putExtra("com.bribero.ezbuzzer.EXTRA_PLAYER_ADDRESS", deviceAddress);
        bluetoothIntent.putExtra("com.bribero.ezbuzzer.EXTRA_PLAYER_STATUS", status);

        bluetoothIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        sendOrderedBroadcast(bluetoothIntent, null);
    }

    /**
     * Unordered broadcast for the debug view. Any of the string extras may be null, for example
     * the address from advertiseCallback.
     */
    public final void broadcastDebugEvent(String source, int status, String address, String data) {
        Intent shareIntent = new Intent("com.bribero.ezbuzzer.ACTION_SHOW_PLAYER_DEBUG");
        shareIntent.putExtra("com.bribero.ezbuzzer.EXTRA_PLAYER_SOURCE", source);
        shareIntent.putExtra("com.bribero.ezbuzzer.EXTRA_PLAYER_STATUS", status);
        shareIntent.putExtra("com.bribero.ezbuzzer.EXTRA_PLAYER_ADDRESS", address);
        shareIntent.putExtra("com.bribero.ezbuzzer.EXTRA_PLAYER_DATA", data);
        sendBroadcast(shareIntent);
    }

    // Posted by notifyExit with a delay; cancelled in stopServer.
    public Runnable exitTimeoutTask = new ExitTimeoutTask(this);

    /**
     * A separate handler for the 4 s host-disconnect timeout, so its removeCallbacks calls never
     * touch tasks on handler.
     */
    public final Handler disconnectHandler = new Handler();

    /**
     * Replaced each time the current host disconnects, and cancelled when that host reconnects in
     * state 1. It is null until the first such disconnect.
     */
    public Runnable disconnectTimeout;

    /**
     * Returns true when the notification went out or was queued. It returns false for a null
     * device, a missing server, service or characteristic, or a failed send. Example: with
     * notifyState 3 in flight, a call with state 6 is queued with its state and returns true.
     */
    public boolean sendNotification(BluetoothDevice device, UUID uuid, byte[] value, int state) {
        if (device == null) {
            Log.i("PlayerService", "No BluetoothDevice registered; characteristic can't be changed.");
            return false;
        }

        if (gattServer != null) {
            BluetoothGattService service = gattServer.getService(serviceUuid);

            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
                if (characteristic != null) {
                    // The value is set on the shared characteristic before the in-flight check, so
                    // it changes even when this notification is only queued.
                    characteristic.setValue(value);

                    // The slot is claimed before sending, so any call made before
                    // onNotificationSent sees it busy and queues.
                    if (notifyState == 0) {
                        notifyState = state;
                        try {
                            // confirm is false, so this is a notification, not an indication. One
                            // that does not go out awaits no onNotificationSent.
                            if (gattServer.notifyCharacteristicChanged(device, characteristic, false))
                                return true;
                        } catch (Exception exc) {
                        }
                        // Released on failure or exception, since no onNotificationSent will
                        // arrive to clear it and every later send would otherwise queue forever.
                        notifyState = 0;
                        return false;
                    } else {
                        // Keeps the device, characteristic UUID, value and state so the
                        // notification can be replayed. onNotificationSent drains one entry per
                        // completed send.
                        PendingNotification pending = new PendingNotification();
                        pending.device = device;
                        pending.characteristicUuid = uuid;
                        pending.value = value;
                        pending.state = state;
                        pendingQueue.add(pending);
                        HostRecord host = hosts.get(device.getAddress());
                        // The debug event uses the host's name, or an empty string when the
                        // address is not in hosts.
                        broadcastDebugEvent("com.bribero.ezbuzzer.ACTIVITY_LOCKED", -1, host != null ? host.getName() : "", null);
                        return true;
                    }

                }
            }
        }

        return false;
    }

    /**
     * An unknown address does nothing. For a known one, autoConnect is always updated, but the
     * host becomes current and receives the join payload (notifyState 3) only when no host is
     * current yet.
     */
    public void connectHost(String deviceAddress, boolean automatic) {
        HostRecord record = hosts.get(deviceAddress);
        if (record != null) {
            record.autoConnect = automatic;

            if (hostDevice == null) {
                hostDevice = record.device;
                broadcastDebugEvent("com.bribero.ezbuzzer.ACTIVITY_HOST_CONNECTED", -1, deviceAddress, record.getName());
                sendPlayerBroadcast("com.bribero.ezbuzzer.ACTION_PLAYER_GATT_CONNECTED", deviceAddress, -1);
                sendNotification(hostDevice, controlUuid, PlayerService.joinPayload, 3);
            }
        }
    }

    /**
     * A ServerStartTask thread is started first, on every call, whatever this method later
     * returns. When gattServer already exists the setup block is skipped and the call returns
     * true. On first open the order is: open the server, get the adapter, register the state
     * receiver, post addServiceTask, then check LE support.
     */
    public boolean startServer() {
        Thread starter = new Thread(new ServerStartTask(this));
        starter.start();

        Log.i("PlayerService", "Start Server was called.");

        // Clears any stale in-flight marker and exit flag from an earlier session so sends and
        // exits work again.
        notifyState = 0;
        exiting = false;

        // BLE Manager will be used to gain access to the GATT Server object and Service.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);

        //Make sure there is currently no bluetooth service active
        if (gattServer == null) {
            // See if bluetooth manager object is available on this device.
            if (bluetoothManager != null) {
                // gattCallback receives every later connection, read, write and notification event
                // for this server.
                gattServer = bluetoothManager.openGattServer(this, gattCallback);
            } else {
                return false;
            }

            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                return false;
            }

            // Start listening for bluetooth adapter state changes
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered only when the server is first opened. onDestroy unregisters it and
            // tolerates the case where it was never registered.
            registerReceiver(bluetoothStateReceiver, filter);


            if (gattServer != null) {
                // Avoids registering a second copy of the service when the server already holds
                // it.
                if (gattServer.getService(serviceUuid) == null)
                    handler.postDelayed(addServiceTask, 0);
                else
                    Log.i("PlayerService", "Player Service was already added, no need to add again");
            }

            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Log.w("PlayerService", "Bluetooth LE is not supported");
                return false;
            }
        }

        // Make sure that we're able to successfully get a GATT Server.
        if (gattServer == null) {
            Log.w("PlayerService", "Unable to create GATT server");
            return false;
        }

        // Reached with a non-null gattServer, either newly opened or from a previous start.
        serverActive = true;

        return true;
    }

    /**
     * Cancels exitTimeoutTask first so it cannot fire after teardown. destroy false, as when the
     * adapter turns off, keeps the service alive for a later startServer.
     */
    public void stopServer(boolean destroy) {
        handler.removeCallbacks(exitTimeoutTask);

        Log.i("PlayerService", "Stopping Server in StopServer!");

        // Advertising stops before the server closes, so no new host is invited to a server that
        // is going away.
        stopAdvertising();

        //This will remove all open connections.
        if (gattServer != null) {
            gattServer.close();
        }

        // All host state is dropped, so a restart begins with no current host and an empty map.
        hostDevice = null;
        hosts.clear();
        if (gattServer != null)
            gattServer.removeService(createGattService());
        gattServer = null;
        serverActive = false;
        if (destroy)
            stopSelf();
    }

    /**
     * Safe to call repeatedly: the first call nulls advertiser, and later calls return early.
     */
    public void stopAdvertising() {
        Log.i("PlayerService", "Seeing if it is possible to stop advertising");

        //Nothing to stop unless an advertiser is active
        if (advertiser == null)
            return;

        Log.i("PlayerService", "Advertising Stopped!");

        // Stop advertising
        advertiser.stopAdvertising(advertiseCallback);
        // Clearing it lets the next onServiceAdded create and start a new advertiser.
        advertiser = null;
    }

    /**
     * Every client gets the same LocalBinder instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("PlayerService", "Service is Bound!");
        return binder;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("PlayerService", "onStartCommand triggered!");
        return START_STICKY;
    }

    /**
     * Unbinding counts as leaving, unless an exit is running or the service is detached. Returning
     * true makes the system call onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("PlayerService", "Unbinding Player Service");
        if (!exiting && !detached) {
            Log.i("PlayerService", "Calling notifyExit from onUnbind");
            notifyExit();
        }
        return true;
    }

    /**
     * An exit is started if none is running. super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        Log.i("PlayerService", "OnDestroy was called!");
        if (!exiting)
            notifyExit();
        // startServer registered it; a service that never started a server has none to drop.
        try {
            unregisterReceiver(bluetoothStateReceiver);
        } catch (IllegalArgumentException e) {
        }

        super.onDestroy();
    }

    /**
     * Counts hosts that are connectable or are the current host. Example: current host A (not
     * connectable), connectable B, and C neither gives 2.
     */
    public int countAvailableHosts() {
        int available = 0;
        for (HostRecord candidate : hosts.values()) {
            if (candidate.isConnectable() || isCurrentHost(candidate))
                available++;
        }
        return available;
    }

    /**
     * Drops the current host's record, then makes the first connectable host in the map current.
     * It sends that host the join payload and forwards its stored name as a game-name write. If no
     * host qualifies, a disconnected broadcast with a null address goes out.
     */
    public final void switchHost() {
        Log.i("PlayerService", "Searching for another host!");

        if (hostDevice != null)
            hosts.remove(hostDevice.getAddress());

        hostDevice = null;

        for (HostRecord candidate : hosts.values()) {
            // Null entries, unconnectable hosts and a closed server are skipped.
            if (candidate == null || !candidate.isConnectable() || gattServer == null || isCurrentHost(candidate))
                continue;

            Log.i("PlayerService", "Connecting to new host " + (candidate.getName().equals("") ? getString(R.string.unknown_host) : candidate.getName()));


            // Set before sending, because sendNotification and the game-name forward both target
            // hostDevice.
            hostDevice = candidate.device;

            broadcastDebugEvent("com.bribero.ezbuzzer.ACTIVITY_HOST_JOINING", -1, candidate.getName(), null);
            sendNotification(hostDevice, controlUuid, PlayerService.joinPayload, 3);

            if (gattServer == null)
                continue;

            BluetoothGattService service = gattServer.getService(serviceUuid);

            if (service != null) {
                BluetoothGattCharacteristic gameName = service.getCharacteristic(gameNameUuid);

                if (gameName != null)
                    this.forwardCharacteristicWrite(candidate.device, gameName, candidate.getName().getBytes(StandardCharsets.UTF_8));
            }
            // Only one host is chosen per call.
            break;
        }

        if (hostDevice == null) {
            sendPlayerBroadcast("com.bribero.ezbuzzer.ACTION_PLAYER_GATT_DISCONNECTED", null, -1);
        }

    }

    /**
     * Compares by address, so two BluetoothDevice objects for the same radio match. It is false
     * when either device is null.
     */
    public boolean isCurrentHost(HostRecord candidate) {
        return candidate.device != null && hostDevice != null && candidate.device.getAddress().equals(hostDevice.getAddress());
    }

    /**
     * Builds a new service object on each call with three characteristics. Control supports notify
     * and write for the message exchange. Game name is writable and serves as the host's join
     * handshake. Player name can only be read.
     */
    public BluetoothGattService createGattService() {
        // Service with the GATT Server Service's Unique ID
        BluetoothGattService service = new BluetoothGattService(serviceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // Control
        BluetoothGattCharacteristic controlChar =
                new BluetoothGattCharacteristic(controlUuid,
                        BluetoothGattCharacteristic.PROPERTY_BROADCAST |
                                BluetoothGattCharacteristic.PROPERTY_READ |
                                BluetoothGattCharacteristic.PROPERTY_NOTIFY |
                                BluetoothGattCharacteristic.PROPERTY_WRITE,
                        // Readable and writable
                        BluetoothGattCharacteristic.PERMISSION_WRITE |
                                BluetoothGattCharacteristic.PERMISSION_READ);

        // Each descriptor allows read and write, but onDescriptorReadRequest and
        // onDescriptorWriteRequest answer with empty success and store nothing.
        BluetoothGattDescriptor gattDescriptor = new BluetoothGattDescriptor(controlDescriptorUuid,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);

        controlChar.addDescriptor(gattDescriptor);

        service.addCharacteristic(controlChar);

        BluetoothGattCharacteristic gameNameChar =
                new BluetoothGattCharacteristic(gameNameUuid,
                        BluetoothGattCharacteristic.PROPERTY_READ |
                                BluetoothGattCharacteristic.PROPERTY_NOTIFY |
                                BluetoothGattCharacteristic.PROPERTY_WRITE,
                        // Readable and writable
                        BluetoothGattCharacteristic.PERMISSION_WRITE |
                                BluetoothGattCharacteristic.PERMISSION_READ);

        BluetoothGattDescriptor gameNameDescriptor = new BluetoothGattDescriptor(gameNameDescriptorUuid,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);

        gameNameChar.addDescriptor(gameNameDescriptor);

        service.addCharacteristic(gameNameChar);

        BluetoothGattCharacteristic playerNameChar =
                new BluetoothGattCharacteristic(playerNameUuid,
                        //Readable characteristic for the player name, supports notifications.
                        BluetoothGattCharacteristic.PROPERTY_READ |
                                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        // Only readable
                        BluetoothGattCharacteristic.PERMISSION_READ);

        BluetoothGattDescriptor playerNameDescriptor = new BluetoothGattDescriptor(playerNameDescriptorUuid,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);

        playerNameChar.addDescriptor(playerNameDescriptor);

        service.addCharacteristic(playerNameChar);

        return service;
    }

    /**
     * Declares no members; onBind returns it to every client.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Holds the arguments of a sendNotification call that was refused while another notification
     * was in flight, so it can be replayed later.
     */
    public static class PendingNotification {
        public BluetoothDevice device;
        public UUID characteristicUuid;
        public byte[] value;
        public int state;

        public PendingNotification() {
        }
    }

    /**
     * Callbacks run on the Bluetooth binder thread. Longer work is posted to handler as tasks, and
     * every reply checks gattServer, which stopServer may have nulled.
     */
    public BluetoothGattServerCallback gattCallback = new BluetoothGattServerCallback() {
        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device,
                                                int requestId,
                                                int offset,
                                                BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);

            // Only the player name is served. Other characteristics get GATT_FAILURE, and a
            // missing profile or a null name gets an empty success.
            if (characteristic.getUuid().equals(playerNameUuid)) {
                Log.i("PlayerService", "Player Name read");

                if (playerProfile != null && gattServer != null) {
                    broadcastDebugEvent("com.bribero.ezbuzzer.ACTIVITY_PLAYER_NAME_SENT", -1, device.getAddress(), null);

                    String name = playerProfile.getName();

                    if (name != null) {
                        characteristic.setValue(name);
                        // The whole UTF-8 name is returned whatever the offset, and the offset is
                        // echoed back unchanged.
                        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, name.getBytes(StandardCharsets.UTF_8));
                    } else {
                        gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, new byte[0]);
                    }
                } else if (gattServer != null)
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, new byte[0]);
            } else if (gattServer != null) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, new byte[0]);
            }

        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device,
                                                 int requestId,
                                                 BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite,
                                                 boolean responseNeeded,
                                                 int offset,
                                                 byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

            // A game-name write is the join handshake. It creates or revives the host record, may
            // pick the current host, and stores the written bytes as the host's name.
            if (characteristic.getUuid().equals(gameNameUuid)) {
                Log.i("PlayerService", "Game Name read");

                HostRecord host = hosts.get(device.getAddress());

                // A new host starts in state 0 and is announced with its game name decoded from
                // value. A known one is simply set back to connected.
                if (host == null) {
                    host = new HostRecord(device);
                    host.state = 0;
                    hosts.put(device.getAddress(), host);
                    broadcastDebugEvent("com.bribero.ezbuzzer.ACTIVITY_HOST_CONNECTED", -1, device.getAddress(), new String(value, StandardCharsets.UTF_8));
                } else {
                    host.state = 0;
                }

                // The first host to write becomes current while none is set.
                if (hostDevice == null) {
                    hostDevice = device;
                    Log.i("PlayerService", "BluetoothDevice CONNECTED: " + device);
                }

                sendPlayerBroadcast("com.bribero.ezbuzzer.ACTION_PLAYER_GATT_CONNECTED", device.getAddress(), -1);

                if (gattServer != null) {
                    int status;
                    // hostDevice is non-null here because it was set just above if it was empty.
                    // Example: with A current, host B's write is recorded and named but answered
                    // with GATT_FAILURE.
                    boolean match = device.getAddress().equals(hostDevice.getAddress());

                    if (match) {
                        status = BluetoothGatt.GATT_SUCCESS;
                    } else
                        status = BluetoothGatt.GATT_FAILURE;

                    gattServer.sendResponse(device, requestId, status, offset, new byte[0]);
                }

                // The name is stored after the response, so the host's name reflects every write,
                // including those answered with failure.
                HostRecord newHost = hosts.get(device.getAddress());

                if (newHost != null)
                    newHost.name = new String(value, StandardCharsets.UTF_8);


                // Only the current host's game name is passed on to the session.
                if (device.equals(hostDevice))
                    PlayerService.this.forwardCharacteristicWrite(device, characteristic, value);
            } else {
                // Writes to other characteristics always get success, but only the current host's
                // are forwarded.
                if (gattServer != null)
                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, new byte[0]);

                if (hostDevice != null && device.getAddress().equals(hostDevice.getAddress()))
                    PlayerService.this.forwardCharacteristicWrite(device, characteristic, value);
            }


        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            // Completion of the exit notification (state 6) clears exiting and posts a
            // ServerStartTask.
            if (notifyState == 6) {
                notifyState = 0;
                exiting = false;
                handler.post(new ServerStartTask(PlayerService.this));
            }
            //After a notification sent with state 4, send a join notification.
            if (notifyState == 4) {
                notifyState = 0;
                sendNotification(hostDevice, controlUuid, PlayerService.joinPayload, 3);
                broadcastDebugEvent("com.bribero.ezbuzzer.ACTIVITY_HOST_JOINING", status, hostDevice.getAddress(), null);
            }

            // Cleared unconditionally, so the slot is free for the queued entry handled next,
            // including after the state 3 join just sent.
            notifyState = 0;

            // Exactly one queued entry is handed to ConnectedTask per completion. The unlocked
            // event names the host that just finished, not the queued entry's device.
            if (pendingQueue.size() > 0) {

                PendingNotification pending = pendingQueue.get(0);

                PlayerService.this.pendingQueue.remove(0);

                String address = device.getAddress();
                HostRecord host = hosts.get(address);

                broadcastDebugEvent("com.bribero.ezbuzzer.ACTIVITY_UNLOCKED", -1, host != null ? host.getName() : "", null);

                handler.post(new ConnectedTask(this, pending));

            }
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);

            // A connect from a known host in state 1 counts as a reconnection: it cancels the 4 s
            // disconnect timeout and restores state 0.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                HostRecord record = hosts.get(device.getAddress());

                if (record != null) {
                    if (record.state == 1) {
                        disconnectHandler.removeCallbacks(disconnectTimeout);
                        record.state = 0;
                        PlayerService.this.broadcastDebugEvent("com.bribero.ezbuzzer.ACTIVITY_HOST_RECONNECTED", status, record.getName(), null);
                    }
                } else {
                    // An unknown device raises the discovered broadcast only while no host is
                    // available. In every case the debug discovered event follows.
                    if (PlayerService.this.countAvailableHosts() == 0) {
                        PlayerService.this.sendPlayerBroadcast("com.bribero.ezbuzzer.ACTION_PLAYER_GATT_DISCOVERED", "", -1);
                        Log.i("PlayerService", "Initial connection made");
                    }
                }
                PlayerService.this.broadcastDebugEvent("com.bribero.ezbuzzer.ACTIVITY_HOST_DISCOVERED", status, device.getAddress(), null);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Host disconnection


                HostRecord record = hosts.get(device.getAddress());

                // A host that was leaving on purpose (state 2) is forgotten; any other known host
                // is kept and marked 1.
                if (record != null) {
                    if (record.state == 2)
                        hosts.remove(device.getAddress());
                    else
                        record.state = 1;
                }

                Log.i("PlayerService", "Disconnected notification received from Device " + device.getAddress());

                //If we are exiting, shutdown server immediately
                if (PlayerService.this.exiting) {
                    Log.i("PlayerService", "Closing server due to onDisconnected callback.");
                    PlayerService.this.stopServer(true);
                    return;
                }

                Log.i("PlayerService", "Not closing server!");

                if (PlayerService.this.hostDevice != null && record != null) {
                    boolean currentHostDisconnected = device.getAddress().equals(PlayerService.this.hostDevice.getAddress());
                    // Losing the current host starts a 4 s ExitTimeoutTask on disconnectHandler,
                    // replacing any earlier one. A reconnect in state 1 within that time cancels
                    // it.
                    if (currentHostDisconnected) {
                        record.state = 1;
                        PlayerService.this.broadcastDebugEvent("com.bribero.ezbuzzer.ACTIVITY_DISCONNECTED_HOST", status, record.getName(), null);

                        if (playerProfile != null)
                            handler.post(new DisconnectTask(this, device));

                        PlayerService.this.disconnectHandler.removeCallbacks(PlayerService.this.disconnectTimeout);
                        PlayerService.this.disconnectTimeout = new ExitTimeoutTask(PlayerService.this);
                        PlayerService.this.disconnectHandler.postDelayed(PlayerService.this.disconnectTimeout, 4000);

                        Log.i("PlayerService", "Disconnected from Connected Host");
                    } else {
                        Log.i("PlayerService", "Disconnected from Alternate Host");
                        PlayerService.this.broadcastDebugEvent("com.bribero.ezbuzzer.ACTIVITY_DISCONNECTED_OPTIONAL_HOST", status, device.getAddress(), null);

                    }
                } else if (PlayerService.this.hostDevice != null) {
                    // A host is set but this device is not a known host record
                    Log.i("PlayerService", "Kicked out; already searching");
                } else {
                    // With no current host, a disconnect passes the device to GattTask when a
                    // profile exists.
                    PlayerService.this.broadcastDebugEvent("com.bribero.ezbuzzer.ACTIVITY_DISCONNECTED_HOST", status, device.getAddress(), null);
                    if (playerProfile != null)
                        handler.post(new GattTask(this, device));
                }

                // The count and the disconnected broadcast, carrying the GATT status, follow every
                // non-exiting disconnect.
                int count = countAvailableHosts();
                Log.i("PlayerService", "There are currently: " + count + " available hosts!");
                PlayerService.this.sendPlayerBroadcast("com.bribero.ezbuzzer.ACTION_PLAYER_GATT_DISCONNECTED", device.getAddress(), status);
            }
        }

        // Cancels any pending addServiceTask, then starts advertising unless an advertiser already
        // exists. status is reported in the debug event but does not stop advertising.
        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            Log.i("PlayerService", "onServiceAdded is complete.");

            handler.removeCallbacks(addServiceTask);

            PlayerService.this.broadcastDebugEvent("com.bribero.ezbuzzer.ACTIVITY_SERVICE_ADDED", status, service.getUuid().toString(), null);

            // Ten random bytes are drawn on each call and sent as manufacturer data, so successive
            // adverts differ.
            byte[] manufacturerData = new byte[10];
            Random rand = new Random();
            rand.nextBytes(manufacturerData);
            if (PlayerService.this.advertiser != null) {
                Log.i("PlayerService", "We are already advertising, so no action needed.");
            } else {
                PlayerService.this.advertiser = PlayerService.this.bluetoothAdapter.getBluetoothLeAdvertiser();

                // A null advertiser means the adapter cannot advertise, and the user is told with
                // a toast. advertiser stays null, so a later onServiceAdded tries again.
                if (PlayerService.this.advertiser == null) {
                    //Make sure bluetooth advertising is supported on the device.
                    Toast.makeText(PlayerService.this, getString(R.string.bluetooth_failed), Toast.LENGTH_LONG).show();
                    Log.w("PlayerService", "Failed to create advertiser");
                } else {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PlayerService.this);
                    String powerPref = PlayerService.this.getString(R.string.pref_btPower);
                    // A stored "1", or no stored value, selects low latency; any other value
                    // selects balanced.
                    int mode = preferences.getString(powerPref, "1").equals("1") ? AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY : AdvertiseSettings.ADVERTISE_MODE_BALANCED;

                    // Advertise with these settings.
                    AdvertiseSettings settings = new AdvertiseSettings.Builder()
                            .setAdvertiseMode(mode)
                            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                            .setConnectable(true)
                            .setTimeout(0)
                            .build();

                    // The advertising data for the Service UUID
                    ParcelUuid pUuid = new ParcelUuid(advertiseServiceUuid);
                    // The device name and TX power are left out of the advert, which carries only
                    // advertiseServiceUuid and the manufacturer data.
                    AdvertiseData data = new AdvertiseData.Builder()
                            .setIncludeDeviceName(false)
                            .setIncludeTxPowerLevel(false)
                            .addServiceUuid(pUuid)
                            .addManufacturerData(25300, manufacturerData)
                            .build();

                    Log.i("PlayerService", "Advertising requested to be started!");

                    // Start advertising
                    PlayerService.this.advertiser.startAdvertising(settings, data, advertiseCallback);
                }
            }


            super.onServiceAdded(status, service);
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            Log.i("PlayerService", "MTU Changed");
            // The negotiated MTU is only reported; nothing in this class changes with it.
            PlayerService.this.broadcastDebugEvent("com.bribero.ezbuzzer.ACTIVITY_MTU_CAPPED", mtu, device.getAddress(), null);
            Log.i("PlayerService", "MTU: " + mtu);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);

            Log.i("PlayerService", "Descriptor Read");

            // Every descriptor read gets an empty success response.
            if (gattServer != null)
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, new byte[0]);
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);

            Log.i("PlayerService", "Descriptor Written");

            if (gattServer != null) {
                // The write is acknowledged and reported only while a server exists, and its value
                // is not kept.
                PlayerService.this.broadcastDebugEvent("com.bribero.ezbuzzer.ACTIVITY_DESCRIPTOR_WRITTEN", -1, device.getAddress(), null);
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, new byte[0]);
            }
        }
    };

    /**
     * Monitors the state of the Bluetooth adapter.
     */
    public final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as STATE_OFF. ON restarts the server; OFF closes it but keeps
            // the service alive and tells receivers Bluetooth is disabled. Transitional states are
            // ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF);

            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    PlayerService.this.startServer();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    PlayerService.this.stopServer(false);
                    PlayerService.this.sendPlayerBroadcast("com.bribero.ezbuzzer.ACTION_BLUETOOTH_DISABLED", null, -1);
                    break;
                default:
                    // Do nothing
                    break;
            }
        }
    };

    /**
     * This same instance is passed to both startAdvertising and stopAdvertising, which is how the
     * system matches the stop to the advert.
     */
    public AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            Log.e("BLE", "Advertising onStartFailure: " + errorCode);
            super.onStartFailure(errorCode);
            // A start failure goes out twice: as a debug event and as an ordered broadcast whose
            // status is the error code.
            PlayerService.this.broadcastDebugEvent("com.bribero.ezbuzzer.ACTIVITY_ADVERTISING_FAILED", errorCode, null, null);
            PlayerService.this.sendPlayerBroadcast("com.bribero.ezbuzzer.ACTION_ADVERTISING_FAILED", null, errorCode);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            Log.i("PlayerService", "Advertising Started successfully!");
        }
    };

}
