/*
 * Bound Android service that hosts a buzzer game over Bluetooth LE, keeping a DeviceConnection for
 * each connected BluetoothDevice in a shared map. GATT callbacks mostly turn each event into a
 * task object that is posted to the service's Handler, so the follow-up work runs in sequence
 * there. Each connection carries an integer state, and the disconnect callback branches on it to
 * close, retry through RetryTask, or drop the player. The first buzz received while armed disarms
 * the host and locks out the other players, sendClear re-arms and pushes scores, and sendOpen
 * sends OPEN or NOPEN. Progress is reported through ordered broadcasts, and closeAllConnections
 * ousts every connection and stops the service once no GATT link remains.
 */
package com.bribero.ezbuzzer;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import core.BuzzSession;
import core.CharacteristicTask;
import core.ConnectedTask;
import core.ConnectionTask;
import core.DeviceConnection;
import core.DisconnectTask;
import core.GattCallbackTask;
import core.GattTask;
import core.MtuChangedTask;
import core.RetryTask;
import core.TimeoutTask;
import core.WriteTask;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class HostService extends Service {
    /**
     * Command payloads are encoded once as UTF-8 bytes and written to players unchanged; the
     * length of ptsCommand sets where the score fields start in sendScores.
     */
    public static final byte[] lockedCommand = "LOCKED".getBytes(StandardCharsets.UTF_8);
    public static final byte[] firstCommand = "FIRST".getBytes(StandardCharsets.UTF_8);
    public static final byte[] clearCommand = "CLEAR".getBytes(StandardCharsets.UTF_8);
    public static final byte[] pauseCommand = "PAUSE".getBytes(StandardCharsets.UTF_8);
    public static final byte[] openCommand = "OPEN".getBytes(StandardCharsets.UTF_8);
    public static final byte[] noOpenCommand = "NOPEN".getBytes(StandardCharsets.UTF_8);
    public static final byte[] remCommand = "REM".getBytes(StandardCharsets.UTF_8);
    public static final byte[] ptsCommand = "PTS".getBytes(StandardCharsets.UTF_8);

    /**
     * A concurrent map, because GATT callbacks look entries up while handler tasks and public
     * methods iterate over it.
     */
    public ConcurrentHashMap<BluetoothDevice, DeviceConnection> connections = new ConcurrentHashMap<>();
    public BluetoothManager bluetoothManager;
    /**
     * Stays true until a buzz is accepted; onCharacteristicChanged and sendLockout clear it, and
     * only sendClear sets it again.
     */
    public boolean buzzArmed = true;
    /**
     * Cleared by clearConnectingFlag 10 s after a retry is scheduled, or at once when retryConnect
     * gives up.
     */
    public boolean connecting;
    public final Handler handler = new Handler();
    /**
     * Set by closeAllConnections; it makes state-11 disconnects check whether the service can
     * stop, and it keeps unbind, task removal and destroy from starting a second shutdown.
     */
    public boolean closing;
    /**
     * When true, unbinding, task removal and onStartCommand leave existing connections open.
     */
    public boolean keepConnections = false;
    public BuzzSession activeSession;
    public boolean pendingStart;
    public final Runnable clearConnectingFlag = new Runnable() {
        @Override
        public void run() {
            connecting = false;
        }
    };
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                final BluetoothDevice device = gatt.getDevice();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (device != null) {
                        final DeviceConnection connection = connections.get(gatt.getDevice());
                        if (connection != null) {
                            // A connection already in state 2 is skipped, so the connected event
                            // posts no second ConnectedTask.
                            if (connection.state == 2) {
                                return;
                            }
                            handler.post(new ConnectedTask(connection, gatt));
                            broadcastDebug("com.example.ezbuzzer.ACTIVITY_GATT_CONNECTED", status, device.getAddress(), null);
                            broadcastDeviceEvent("com.example.ezbuzzer.ACTION_GATT_CONNECTED", device, status);
                        }
                    }
                }
            }
            // The link went down: recover or clean up according to the connection's state.
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                final BluetoothDevice device = gatt.getDevice();
                if (device == null) {
                    return;
                }
                DeviceConnection connection = connections.get(device);
                if (connection != null) {
                    // State 4 means a requested disconnect has finished: the GATT link is released
                    // and DisconnectTask runs one second later.
                    if (connection.state == 4) {
                        Log.i("HostService", "Connection now closed for " + connection.getName());
                        broadcastDebug("com.example.ezbuzzer.ACTIVITY_DISCONNECT_COMPLETE", status,
                                device.getAddress(), connection.getName());
                        connection.close();
                        handler.postDelayed(
                                new DisconnectTask(this, device), 1000);
                    }
                    else if (connection.state == 6) {
                        // State 6 cancels the connection's timers, closes it and retries at once
                        // with reason 0.
                        broadcastDebug("com.example.ezbuzzer.ACTIVITY_TIMEOUT_COMPLETE", status, device.getAddress(), connection.getName());
                        connection.cancelTimers();
                        connection.close();
                        handler.post(new RetryTask(this, device, connection, 0));
                    }
                    else if (connection.state == 7) {
                        // State 7 moves the connection to state 5 and retries after 500 ms with
                        // reason 1.
                        connection.state = 5;
                        connection.cancelTimers();
                        connection.close();
                        handler.postDelayed(new RetryTask(this, device, connection, 1), 500);
                        broadcastDebug("com.example.ezbuzzer.ACTIVITY_SERVICE_RETRY", status, device.getAddress(), null);
                    }
                    else if (connection.state == 3 && connection.active) {
                        connection.state = 5;
                        connection.close();
                        handler.post(new RetryTask(this, device, connection, 2));
                        broadcastDebug("com.example.ezbuzzer.ACTIVITY_DISCONNECT_UNEXPECTED_RECONNECTED", status, connection.getName(), null);
                    }
                    else if ((connection.state == 3) && (!connection.active)) {
                        connection.close();
                    }
                    else if (connection.state == 8) {
                        // A failed rejoin (state 8) resets the connection to 0 and reports it as
                        // disconnected.
                        connection.state = 0;
                        broadcastDebug("com.example.ezbuzzer.ACTIVITY_REJOIN_FAILED", status, device.getAddress(), device.getAddress());
                        broadcastDeviceEvent("com.example.ezbuzzer.ACTION_GATT_DISCONNECTED", device, status);
                        connection.close();
                    }
                    else if (connection.state == 11) {
                        // State 11 is set by closeAllConnections, so this disconnect is the
                        // expected end of an ousted player.
                        broadcastDebug("com.example.ezbuzzer.ACTIVITY_OUSTED_EXPECTED", status, connection.getName(),
                                null);
                        connection.close();
                        if (closing) {
                            // Stop only once every connection has released its GATT link.
                            boolean notifying = false;
                            for (DeviceConnection deviceConnection : connections.values()) {
                                if (deviceConnection.gatt != null) {
                                    notifying = true;
                                    break;
                                }
                            }
                            if (!notifying) {
                                stopSelf();
                            }
                        }
                    }
                    else if (connection.state != 1 && connection.state != 2) {
                        // Every remaining state except 1 and 2 treats the player as gone: the
                        // entry leaves the map and the link is closed.
                        Log.i("HostService", "Player disconnected with status " + connection.state);
                        connections.remove(device);
                        broadcastDeviceEvent("com.example.ezbuzzer.ACTION_GATT_DISCONNECTED", device, status);
                        connection.close();
                    }
                    else {
                        // States 1 and 2 mean the link dropped while still connecting, so the
                        // connection goes to state 5 and retries with reason 3.
                        connection.cancelTimers();
                        connection.state = 5;
                        broadcastDebug("com.example.ezbuzzer.ACTIVITY_TROUBLE_CONNECTING", status, device.getAddress(), connection.getName());
                        connection.close();
                        handler.post(new RetryTask(this, device, connection, 3));
                    }
                }
                else {
                    // A device missing from the map only has its GATT closed.
                    Log.i("HostService", "Unknown connection closed.");
                    broadcastDebug("com.example.ezbuzzer.ACTIVITY_DISCONNECT_UNKNOWN", status,
                            device.getAddress(), null);
                    gatt.close();
                }
            }
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int status, final int mtuSize) {
            // Forwarded whatever the status, leaving MtuChangedTask to handle the new size.
            handler.post(new MtuChangedTask(this, gatt, mtuSize));
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // Failed discovery is only broadcast; no task is posted, so setup goes no further for
            // that device.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastDebug("com.example.ezbuzzer.ACTIVITY_SERVICE_DISCOVERY_BEGUN", status, gatt.getDevice().getAddress(), null);
                handler.post(new GattTask(this, gatt));
            } else {
                broadcastDebug("com.example.ezbuzzer.ACTIVITY_SERVICE_DISCOVERY_FAILED", status, gatt.getDevice().getAddress(), null);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
            // The GattCallbackTask constructors are told apart by argument order: read passes
            // gatt, status, characteristic; write passes gatt, characteristic, status; descriptor
            // write passes descriptor, status, gatt.
            handler.post(new GattCallbackTask(this, gatt, status, characteristic));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            handler.post(new GattCallbackTask(this, gatt, characteristic, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            handler.post(new GattCallbackTask(this, descriptor, status, gatt));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Any notification from a known device first posts a ConnectionTask with code 1.
            final DeviceConnection connection = connections.get(gatt.getDevice());
            if (connection != null) {
                handler.post(new ConnectionTask(connection, 1));
            }
            if (characteristic.getUuid().equals(PlayerService.controlUuid)) {
                // Only the first buzzPayload.length bytes are compared; Arrays.copyOfRange pads a
                // shorter value with zeros, so a short value does not throw here.
                if (Arrays.equals(Arrays.copyOfRange(characteristic.getValue(), 0,
                        PlayerService.buzzPayload.length), PlayerService.buzzPayload)) {
                    // Only the first buzz while armed counts; it locks out everyone else.
                    if (buzzArmed) {
                        Log.i("HostService", "Buzz4!");
                        buzzArmed = false;
                        // The winning buzz reaches the session before the lockout is written to
                        // the others.
                        dispatchCharacteristic(HostService.this, gatt.getDevice(), characteristic);
                        broadcastDebug("com.example.ezbuzzer.ACTIVITY_BUZZ_RECEIVED", -1,
                                connection == null ? gatt.getDevice().getAddress() : connection.getName(), null);
                        sendLockout(gatt.getDevice(), lockedCommand);
                    }
                    // A buzz that arrives while disarmed is dropped and never dispatched.
                    return;
                }
            }
            // Every notification other than a buzz goes to the session.
            dispatchCharacteristic(HostService.this, gatt.getDevice(), characteristic);
        }
    };

    /**
     * Does nothing when there is no active session or no device; otherwise the handling runs later
     * as a CharacteristicTask on the service's Handler.
     */
    public static void dispatchCharacteristic(HostService service, BluetoothDevice device,
                                               BluetoothGattCharacteristic characteristic) {
        if (service.activeSession == null || device == null) {
            return;
        }
        service.handler.post(new CharacteristicTask(service, device, characteristic));
    }
	
    /**
     * Sends one ordered broadcast with no required permission; address and name may be null.
     */
    public final void broadcastDebug(String action, int result, String address, String name) {
        Intent intent = new Intent("com.example.ezbuzzer.ACTION_SHOW_DEBUG");
        intent.putExtra("com.example.ezbuzzer.EXTRA_SOURCE", action);
        intent.putExtra("com.example.ezbuzzer.EXTRA_STATUS", result);
        intent.putExtra("com.example.ezbuzzer.EXTRA_DEVICE_ADDRESS", address);
        intent.putExtra("com.example.ezbuzzer.EXTRA_DATA", name);
        sendOrderedBroadcast(intent, null);
    }

    /**
     * The device goes inside a Bundle under KEY_DEVICE, and its name is added only when the map
     * still holds a connection for it; a null device yields an empty bundle.
     */
    public final void broadcastDeviceEvent(String action, BluetoothDevice device, int status) {
        Intent intent = new Intent(action);
        Bundle bundleDevice = new Bundle();
        if (device != null) {
            // If the device is recognized, include its name.
            bundleDevice.putParcelable("com.example.ezbuzzer.KEY_DEVICE", device);
            DeviceConnection connection = connections.get(device);
            if (connection != null) {
                intent.putExtra("com.example.ezbuzzer.EXTRA_DATA", connection.getName());
            }
        }
        intent.putExtra("com.example.ezbuzzer.EXTRA_DEVICE", bundleDevice);
        intent.putExtra("com.example.ezbuzzer.EXTRA_STATUS", status);
        sendOrderedBroadcast(intent, null);
    }

    /**
     * Re-arms buzzing, then resets flags and sends scores to each active connection in state 3.
     * For example, a player with flagged and lockedOut both true, after sendClear(false, true,
     * false), ends with flagged false and lockedOut still true, and receives its first score with
     * the second hidden.
     */
    public void sendClear(boolean clearCurrent, boolean showFirstScore, boolean showSecondScore) {
        buzzArmed = true;
        DeviceConnection connection;
        int cleared = 0;
        for (BluetoothDevice key : connections.keySet()) {
            connection = connections.get(key);
            if (connection != null && connection.state == 3
                    && connection.active) {
                if (connection.flagged) {
                    if (showFirstScore) {
                        connection.flagged = false;
                    }
                }
                // flagged is reset only when showFirstScore is set. lockedOut itself is reset only by
                // clearCurrent.
                if (connection.lockedOut && showFirstScore) {
                    connection.flagged = false;
                }
                if (clearCurrent) {
                    connection.lockedOut = false;
                }
                sendScores(connection, showFirstScore, showSecondScore);
                ++cleared;
            }
        }
        // The number of players cleared is passed as the status field.
        if (cleared > 0) {
            broadcastDebug("com.example.ezbuzer.ACTIVITY_CLEAR_SENT", cleared, null, null);
        }
    }

    /**
     * Marks the service as closing and ousts each connection not already in state 4 by setting
     * state 11 and posting TimeoutTask code 0. The disconnect callback for state 11 later calls
     * stopSelf once no connection holds a GATT.
     */
    public void closeAllConnections() {
        if (connections == null) {
            stopSelf();
        }
        closing = true;
        Log.i("HostService", "Closing all connections.");
        if (connections != null) {
            // With an empty map no disconnect callback will come, so the service stops here.
            if (connections.values().size() == 0) {
                stopSelf();
            }
            for (DeviceConnection connection : connections.values()) {
                connection.cancelTimers();
                // The pending connection check is removed and dropped before the state changes, so
                // it cannot act on an ousted connection.
                connection.handler.removeCallbacks(connection.connectionCheck);
                connection.connectionCheck = null;
                if (connection.state != 4) {
                    Log.i("HostService", connection.getName() + " ousted.");
                    connection.state = 11;
                    handler.post(new TimeoutTask(connection, 0));
                    connection.active = false;
                }
            }
        }
    }

    /**
     * Allows five attempts, because attempts is checked before it is incremented: the values 0 to
     * 4 go ahead and the sixth call sets state 10 and broadcasts HOST_TIMEOUT. Each attempt sets a
     * 10 s timeout (TimeoutTask code 4) and an 8 s connection check. The first two attempts
     * connect at once, and later ones wait 500 ms.
     */
    public void retryConnect(BluetoothDevice device, DeviceConnection connection) {
        if (device == null) {
            connecting = false;
            return;
        }
        if (device.getAddress() == null) {
            connecting = false;
            return;
        }
        if (connection.attempts < 5) {
            handler.postDelayed(clearConnectingFlag, 10000);
            connection.state = 1;
            // Each old timer is removed before its replacement is posted, so a connection has at
            // most one pending timeout and one pending check.
            connection.handler.removeCallbacks(connection.timeoutCheck);
            connection.timeoutCheck = new TimeoutTask(connection, 4);
            connection.handler.postDelayed(connection.timeoutCheck, 10000);
            ++connection.attempts;
            connection.handler.removeCallbacks(connection.connectionCheck);
            connection.connectionCheck = new ConnectionTask(connection, 2);
            connection.handler.postDelayed(connection.connectionCheck, 8000);
            int delay = 0;
            if (connection.attempts > 2) {
                delay = 500;
            }
            handler.postDelayed(new CharacteristicTask(this, device, connection), delay);
        }
        else {
            connecting = false;
            connection.state = 10;
            if (device.getAddress() != null) {
                broadcastDeviceEvent("com.example.ezbuzzer.ACTION_HOST_TIMEOUT", device, -1);
                broadcastDebug("com.example.ezbuzzer.ACTIVITY_MAX_ATTEMPTS", -1, device.getAddress(), null);
            }
        }
    }

    /**
     * Disarms buzzing even when it returns early. The buzzer gets a ConnectionTask with code 0
     * instead of the command, and players already locked out are skipped.
     */
    public void sendLockout(BluetoothDevice unlockedDevice, byte[] lockoutCommand) {
        buzzArmed = false;
        DeviceConnection connection;
        if (unlockedDevice == null || connections == null) {
            return;
        }
        int locked = 0;
        for (BluetoothDevice key : connections.keySet()) {
            connection = connections.get(key);
            if (connection != null && connection.state == 3
                    && connection.active) {
                if (unlockedDevice.equals(connection.device)) {
                    handler.post(new ConnectionTask(connection, 0));
                } else if (!connection.lockedOut) {
                    handler.post(new WriteTask(connection, lockoutCommand, 0));
                }
                // The count includes the buzzer and the players that were skipped, and it is
                // broadcast whenever the map is not empty, even if it is zero.
                ++locked;
            }
        }
        if (connections.size() > 0) {
            broadcastDebug("com.example.ezbuzzer.ACTIVITY_LOCKOUT_SENT", locked, null, null);
        }
    }

    /**
     * Builds an 11-byte message: "PTS", then two 4-byte fields, each either a big-endian int from
     * ByteBuffer or the bytes of "HIDE". For example, a firstScore of 7 becomes 00 00 00 07.
     */
    public void sendScores(DeviceConnection connection, boolean showFirstScore, boolean showSecondScore) {
        final byte[] score1;
        final byte[] score4;
        if (showFirstScore) {
            ByteBuffer buffer_score1 = ByteBuffer.allocate(4);
            buffer_score1.putInt(connection.firstScore);
            score1 = buffer_score1.array();
        } else {
            score1 = "HIDE".getBytes(StandardCharsets.UTF_8);
        }
        if (showSecondScore) {
            ByteBuffer buffer_score4 = ByteBuffer.allocate(4);
            buffer_score4.putInt(connection.secondScore);
            score4 = buffer_score4.array();
        }
        else {
            score4 = "HIDE".getBytes(StandardCharsets.UTF_8);
        }
        // Message layout: "PTS" followed by two 4-byte fields.
        final byte[] message = new byte[ptsCommand.length + 4 + 4];
        System.arraycopy(ptsCommand, 0, message, 0, ptsCommand.length);
        System.arraycopy(score1, 0, message, ptsCommand.length, 4);
        System.arraycopy(score4, 0, message, ptsCommand.length + 4, 4);
        handler.post(new GattTask(connection, message));
    }

    // Unlocks or locks all devices.
    public void sendOpen(boolean isOpen) {
        // Unlike sendClear and sendLockout, this does not check active, so every connection in
        // state 3 gets the write, with code 1.
        DeviceConnection connection;
        for (BluetoothDevice key: connections.keySet()) {
            connection = connections.get(key);
            if (connection != null && connection.state == 3) {
                final byte[] unlockedValue = isOpen
                        ? openCommand
                        : noOpenCommand;
                handler.post(new WriteTask(connection,
                        unlockedValue, 1));
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding returns a LocalBinder, which declares no members of its own.
        return binder;
    }
    public final IBinder binder = new HostService.LocalBinder();

    @Override
    public boolean onUnbind(final Intent intent) {
        Log.i("HostService", "Unbinding Host Service");
        if (!closing) {
            if (!keepConnections) {
                closeAllConnections();
            }
        }
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i("HostService", "HostService Task removed!");
        if (!closing) {
            if (!keepConnections) {
                closeAllConnections();
            }
        }
    }

    public class LocalBinder extends Binder {

    }

    @Override
    public void onDestroy() {
        // Called when the service ends, such as from stopSelf.
        Log.i("HostService", "On Destroy was called!");
        // Shuts down connections only if no shutdown is already under way; keepConnections is not
        // checked here.
        if (!closing) {
            closeAllConnections();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("HostService", "Service Starting!");
        if (connections != null && !keepConnections) {
            Log.i("HostService", "Closing " + connections.size() + " old connections!");
            for (DeviceConnection connection: connections.values()) {
                Log.i("HostService", "Disconnecting device " + connection.describe());
                connection.disconnect(4);
            }
        }
        return START_STICKY;
    }

}
