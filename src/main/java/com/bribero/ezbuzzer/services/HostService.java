/*
 * Runs the host side of a buzzer game as a bound, sticky Android service, keeping one
 * GattConnection per player in a concurrent map keyed by BluetoothDevice. Scan results pass
 * through findOrAddPlayer, which returns a stored connection, a new one or null, and connectPlayer
 * registers it and posts the link work on a main-looper handler 200 ms later. Outgoing messages
 * are tag-prefixed byte arrays that sendPacket queues per player. onDataReceived relays one
 * player's bytes to the others, and stopAll, reached from unbind, task removal and destroy, sets
 * state 3 and winds each player down.
 */
package com.bribero.ezbuzzer.services;

import android.app.Activity;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.emoji2.text.BluetoothLinkTask;
import androidx.fragment.app.DeviceTask;
import androidx.fragment.app.LinkStepTask;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.R;

import app.ble.gatt.HostGattCallback;
import app.core.AnalyticsLogger;
import app.core.HostServiceRef;
import core.UiListener;
import app.listeners.ConnectionEventRunnable;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ble.gatt.GattConnection;

public class HostService extends Service implements HostServiceRef {
    /**
     * Stores a connection under its device after removing every entry whose keyBytes equal the new
     * one's or whose matchesDevice accepts this device, so afterwards no other entry shares these
     * keyBytes. A connection without a device is ignored. Removing through the iterator is allowed
     * on a ConcurrentHashMap during iteration.
     */
    public final void putPlayer(GattConnection gattConnection) {
        BluetoothDevice bluetoothDevice = gattConnection.bluetoothDevice;
        if (bluetoothDevice == null)
            return;
        Iterator<GattConnection> it = this.players.values().iterator();
        while (it.hasNext()) {
            GattConnection other = it.next();
            // Arrays.equals treats two null arrays as equal, so a connection without keyBytes also
            // removes every stored entry that has none.
            if (!Arrays.equals(gattConnection.keyBytes, other.keyBytes) && !other.matchesDevice(bluetoothDevice)) {
                continue;
            }
            it.remove();
        }
        this.players.put(bluetoothDevice, gattConnection);
    }

    public HostGattCallback gattCallback = null;
    /**
     * stopAll sets 3 and returns early when it is already 3; connectPlayer and findOrAddPlayer
     * refuse to act at 0 or 3, and at values other than 1 unless some player isTransient.
     */
    public int state = 0;
    /**
     * The concurrent map lets the loops in this class iterate while entries are put or removed
     * without a ConcurrentModificationException.
     */
    public ConcurrentHashMap<BluetoothDevice, GattConnection> players = new ConcurrentHashMap<>();
    public BluetoothLeScanner leScanner;
    public ScanCallback scanCallback;
    public boolean acceptingScans = true;
    public boolean started = false;
    /**
     * Several methods cast this to HostActivity, so any listener set here must be one.
     */
    public UiListener uiListener;

    /**
     * Bound to the main looper, so the poll, post, device, link and step tasks posted here all run
     * on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ScorePollTask pollTask = new ScorePollTask(this);
    public final PostTask postTask = new PostTask(this);

    /**
     * Calls connectPlayer again, with the stored device, for each player whose state is 9;
     * connectPlayer still applies its own checks on the device and the service state.
     * onGattConnected calls this after any player links up.
     */
    public final void reconnectStalePlayers() {
        for (GattConnection gattConnection : players.values()) {
            if (gattConnection.state == 9)
                connectPlayer(gattConnection.bluetoothDevice, gattConnection);
        }
    }

    /**
     * Message tags as UTF-8 bytes; a message is a tag followed directly by its fields, as
     * sendScore, sendName and buildNamePacket lay out.
     */
    public static final byte[]
            ANDROID_TAG = "ANDROID".getBytes(StandardCharsets.UTF_8),
            CLEAR_TAG = "CLEAR".getBytes(StandardCharsets.UTF_8),
            OPEN_TAG = "OPEN".getBytes(StandardCharsets.UTF_8),
            FIRST_TAG = "FIRST".getBytes(StandardCharsets.UTF_8),
            IOS_TAG = "IOS".getBytes(StandardCharsets.UTF_8),
            LOCKED_TAG = "LOCKED".getBytes(StandardCharsets.UTF_8),
            ORDER_TAG = "ORDER".getBytes(StandardCharsets.UTF_8),
            REM_TAG = "REM".getBytes(StandardCharsets.UTF_8),
            PAUSE_TAG = "PAUSE".getBytes(StandardCharsets.UTF_8),
            PTS_TAG = "PTS".getBytes(StandardCharsets.UTF_8),
            PRO_TAG = "PRO".getBytes(StandardCharsets.UTF_8),
            JOINED_TAG = "JOINED".getBytes(StandardCharsets.UTF_8),
            NOPEN_TAG = "NOPEN".getBytes(StandardCharsets.UTF_8),
            PDN_TAG = "PDN".getBytes(StandardCharsets.UTF_8),
            PDY_TAG = "PDY".getBytes(StandardCharsets.UTF_8),
            RSSI_TAG = "RSSI".getBytes(StandardCharsets.UTF_8),
            CHA_TAG = "CHA".getBytes(StandardCharsets.UTF_8);

    /**
     * The names other classes use for the same tags. READY goes to a player joining a paused
     * round: PAUSE followed by JOINED, which the player reads as buzzing disabled plus its first
     * join. NAME_STATUS and WEB_HOST have no sender in the app.
     */
    public static final byte[] FIRST_BUZZ_REPLY = FIRST_TAG, READY_MESSAGE = "PAUSEJOINED".getBytes(StandardCharsets.UTF_8),
            BUZZ_ORDER_MESSAGE = ORDER_TAG, PURCHASE_TAG = PRO_TAG, DISCONNECT_MESSAGE = REM_TAG, CLOSE_MESSAGE = REM_TAG,
            LOCAL_ONLY_PREFIX = RSSI_TAG, PAID_CARET_MESSAGE = PDY_TAG, PAID_TILDE_MESSAGE = PDN_TAG,
            NAME_STATUS = "NAMEST".getBytes(StandardCharsets.UTF_8), WEB_HOST = "WEBH".getBytes(StandardCharsets.UTF_8);


    /**
     * Starting does no work; START_STICKY asks the system to recreate the service after it is
     * killed.
     */
    @Override
    public final int onStartCommand(Intent i, int flags, int startId) {

        return START_STICKY;
    }

    /**
     * Returned from onBind so a client in the same process can reach this instance through
     * getService.
     */
    public final class LocalBinder extends Binder {
        public final HostService getService() {
            return HostService.this;
        }
    }

    public final LocalBinder binder = new LocalBinder();

    /**
     * Sends a PTS score to each player whose mode is 0 or 1 and skips all others. The scoreChanged
     * test runs before buzzOrder is reset, so a player whose buzzOrder was 1 still has the flag
     * cleared when showScore is true.
     */
    public final void updateAllPlayers(boolean firstUpdate, boolean showScore, boolean showRank) {
        this.acceptingScans = true;
        if (this.players == null)
            return;
        for (GattConnection gattConnection : players.values()) {
            boolean connectedHost = (gattConnection.mode == 1 || gattConnection.mode == 0);
            if (!connectedHost)
                continue;
            // Showing the score clears the scoreChanged flag on players that had it set or had
            // buzzOrder equal to 1.
            if ((gattConnection.scoreChanged || gattConnection.buzzOrder == 1) && showScore)
                gattConnection.scoreChanged = false;
            // A buzzOrder value of -1 survives only on a non-first update, and that player is then
            // sent a locked score. Every other case resets buzzOrder to 0, which makes the lock
            // flag below false.
            if (!firstUpdate && gattConnection.buzzOrder == -1) {
                ;
            } else
                gattConnection.buzzOrder = 0;
            sendScore(gattConnection, showScore, showRank, !firstUpdate && -1 == gattConnection.buzzOrder);
        }
    }

    /**
     * Cancels pollTask and postTask, then on the first call only sets state 3 and, for each
     * player, cancels its timeout, callbacks, ping and logTask, sets its state to 12, queues REM
     * if connected and posts a DeviceTask 200 ms later. stopSelf is requested at the start when no
     * player is stored, even on a repeated call, and again at the end when countConnected finds
     * none.
     */
    public final void stopAll() {
        if (this.players == null || this.players.size() == 0)
            this.stopSelf();
        this.handler.removeCallbacks(this.pollTask);
        this.handler.removeCallbacks(this.postTask);
        if (this.state == 3)
            return;
        this.state = 3;
        if (this.players == null)
            return;
        for (GattConnection gattConnection : this.players.values()) {
            // The timeout task is removed from the player's mainHandler before the field is
            // cleared; clearing first would lose the reference needed to cancel it.
            gattConnection.mainHandler.removeCallbacks(gattConnection.timeoutTask);
            gattConnection.timeoutTask = null;
            gattConnection.cancelPendingCallbacks();
            gattConnection.setPingEnabled(false);
            gattConnection.state = 12;
            this.handler.removeCallbacks(gattConnection.logTask);
            gattConnection.appendTrace("HS");
            // REM goes only to players with playerType 0 that the system reports as
            // GATT-connected.
            if (this.isPlayerConnected(gattConnection))
                this.sendPacket(gattConnection, 1, PlayerService.MESSAGE_CHARACTERISTIC, null, REM_TAG);
            this.handler.postDelayed(new DeviceTask(7, this, gattConnection), 200L);
        }
        if (this.countConnected() == 0)
            this.stopSelf();
    }

    /**
     * Begins a connection attempt. The device is stored on the connection before any state check,
     * so a refused attempt still updates it. putPlayer runs before the hasConnectingPlayer test,
     * so when any player, this one included, is already in state 1 or 10, the connection stays
     * stored but nothing more happens. Otherwise transitionTo gets 10 for a transient player or 1,
     * host is set, and a BluetoothLinkTask carrying the device is posted 200 ms later.
     */
    public final void connectPlayer(BluetoothDevice device, GattConnection gattConnection) {
        if (device == null)
            return;
        if (device.getAddress() == null)
            return;
        gattConnection.bluetoothDevice = device;
        if (this.state == 3 ||
                this.state == 0 ||
                (this.state != 1 && !this.hasTransientPlayer()))
            return;
        // The failure is reported only when serviceRetries equals exactly 10: logged to analytics
        // for a transient player, otherwise passed to a ConnectionEventRunnable on the UI thread,
        // which needs uiListener set. The attempt still continues.
        if (gattConnection.serviceRetries == 10) {
            if (gattConnection.isTransient()) {
                AnalyticsLogger.logConnectionEvent(6, gattConnection, null);
            } else {
                Activity activity = (HostActivity) this.uiListener;
                activity.runOnUiThread(new ConnectionEventRunnable(activity, 4, 0, gattConnection));
            }
        }
        gattConnection.gattStep = 7;
        this.putPlayer(gattConnection);
        if (this.hasConnectingPlayer())
            return;
        gattConnection.transitionTo(gattConnection.isTransient() ? 10 : 1);
        gattConnection.host = this;
        Log.i("HostService", new StringBuilder("Connecting ").append(gattConnection.describe(true)).toString());
        // When the system already reports a GATT link to this device, setState(5) runs before the
        // link task is posted.
        if (this.isPlayerConnected(gattConnection)) {
            gattConnection.setState(5);
        }
        this.handler.postDelayed(new BluetoothLinkTask(3, this, gattConnection, device), 200L);
    }

    @Override
    public final IBinder onBind(Intent i) {
        return this.binder;
    }

    @Override
    public final void onDestroy() {
        // stopAll is skipped once state is 3, the value stopAll itself sets, so an earlier unbind
        // or task removal is not repeated.
        if (this.state != 3)
            this.stopAll();
        // The scan is stopped even when an unbind already stopped everything else. A
        // SecurityException from stopScan is logged and not rethrown.
        if (this.leScanner != null)
            try {
                this.leScanner.stopScan(this.scanCallback);
            } catch (SecurityException e) {
                AnalyticsLogger.logError("SecurityH10");
            }
    }

    @Override
    public final void onTaskRemoved(Intent intent) {
        // Removing the app's task from the recent list winds the host down just as an unbind does.
        this.stopAll();
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // Returning false means the system will not call onRebind when clients bind again.
        this.stopAll();
        return false;
    }

    /**
     * Counts players in state 4 whose mode is 0 or 1; players in other modes are not counted even
     * in state 4.
     */
    public final int countPending() {
        int i = 0;
        for (GattConnection gattConnection : players.values())
            if (gattConnection.state == 4 &&
                    (gattConnection.mode == 1 || gattConnection.mode == 0))
                i++;
        return i;
    }

    /**
     * Counts players with playerType 0 that the system reports as GATT-connected. A
     * SecurityException skips that player instead of failing the whole count.
     */
    public final int countConnected() {
        int count = 0;
        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        for (GattConnection gattConnection : this.players.values()) {
            try {
                if (gattConnection.playerType == 0 && bluetoothManager != null && bluetoothManager.getConnectionState(gattConnection.bluetoothDevice, BluetoothGatt.GATT) == BluetoothGatt.STATE_CONNECTED)
                    count++;
            } catch (SecurityException e) {
                Log.i("HostService", "Security exception.");
            }
        }
        return count;
    }

    /**
     * True while any stored player is in state 1 or 10, the two values connectPlayer passes to
     * transitionTo; connectPlayer and findOrAddPlayer both stop early while it holds.
     */
    public final boolean hasConnectingPlayer() {
        for (GattConnection gattConnection : this.players.values())
            if (gattConnection.state == 1 ||
                    gattConnection.state == 10)
                return true;
        return false;
    }

    /**
     * Lets connectPlayer and findOrAddPlayer work at service states other than 1 while any stored
     * player isTransient.
     */
    public final boolean hasTransientPlayer() {
        for (GattConnection gattConnection : this.players.values())
            if (gattConnection.isTransient())
                return true;
        return false;
    }

    /**
     * One operation queued on a player by sendPacket. In this class type 1 carries a payload to
     * MESSAGE_CHARACTERISTIC, type 2 names only a characteristic, type 3 a characteristic and a
     * descriptor, and types 4 and 5 carry no target.
     */
    public static final class PendingWrite {
        public int type;
        public UUID characteristicUuid, descriptorUuid;
        public byte[] payload;
        public GattConnection player;
    }

    /**
     * False for a missing Bluetooth manager, a null device, a playerType other than 0 or a
     * SecurityException; true only when the system reports the device GATT-connected.
     */
    public final boolean isPlayerConnected(GattConnection gattConnection) {
        BluetoothManager bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
            return false;
        BluetoothDevice bluetoothDevice = gattConnection.bluetoothDevice;
        if (bluetoothDevice == null)
            return false;
        try {
            if (gattConnection.playerType == 0 && bluetoothManager.getConnectionState(bluetoothDevice, BluetoothGatt.GATT) == BluetoothGatt.STATE_CONNECTED)
                return true;
        } catch (SecurityException e) {
            Log.i("HostService", "Couldn't get isBluetoothConnected status; security error.");
        }
        return false;
    }

    /**
     * A null player drops the packet. When the player has socketId, the same bytes are also
     * passed to send_bytes, with a null payload sent as an empty array.
     */
    public final void sendPacket(GattConnection gattConnection, int type, UUID characteristicUuid, UUID descriptorUuid, byte[] payload) {
        PendingWrite op = new PendingWrite();
        op.type = type;
        op.player = gattConnection;
        op.characteristicUuid = characteristicUuid;
        op.descriptorUuid = descriptorUuid;
        op.payload = payload;
        if (gattConnection != null) {
            gattConnection.operationQueue.add(op);
            gattConnection.processNextOperation(null);
            if (this.uiListener != null && gattConnection.socketId != null) {
                if (payload == null)
                    payload = new byte[0];
                ((HostActivity) this.uiListener).sendHostAction("send_bytes", gattConnection.socketId, payload);
            }
        }
    }

    /**
     * Returns LOCKED followed by the player's UTF-8 name, using the unknown_player string for a
     * null player or an empty describe(false) result. Example: a name of Team gives the ten bytes
     * LOCKEDTeam.
     */
    public final byte[] buildNamePacket(GattConnection gattConnection) {
        byte[] nameBytes;
        if (gattConnection == null)
            nameBytes = getString(R.string.unknown_player).getBytes(StandardCharsets.UTF_8);
        else {
            String name = gattConnection.describe(false);
            if (name.equals(""))
                name = getString(R.string.unknown_player);
            nameBytes = name.getBytes(StandardCharsets.UTF_8);
        }
        byte[] nameLock = new byte[nameBytes.length + LOCKED_TAG.length];
        System.arraycopy(LOCKED_TAG, 0, nameLock, 0, LOCKED_TAG.length);
        System.arraycopy(nameBytes, 0, nameLock, LOCKED_TAG.length, nameBytes.length);
        return nameLock;
    }

    public static void finishOperation(HostService service, GattConnection gattConnection) {
        if (gattConnection != null) {
            gattConnection.busy = false;
            gattConnection.processNextOperation(null);
        }
    }

    /**
     * Hands a characteristic event to the main thread in a BluetoothLinkTask; nothing is posted
     * without a UI listener or with a null device.
     */
    public static void notifyCharacteristic(HostService hostService, BluetoothDevice device, BluetoothGattCharacteristic characteristic) {
        if (hostService.uiListener == null || device == null) {
            return;
        }
        hostService.handler.post(new BluetoothLinkTask(4, hostService, device, characteristic));
    }

    /**
     * Runs when a player's GATT link opens: transitionTo gets 3 for a transient player or 2,
     * gattStep returns to 0, pending callbacks and pendingDevice are cleared, and every state-9
     * player is retried. It ends by queuing type 4 and then type 5 operations, which name no
     * characteristic.
     */
    public final void onGattConnected(GattConnection gattConnection, BluetoothGatt bluetoothGatt) {
        gattConnection.transitionTo(gattConnection.isTransient() ? 3 : 2);
        gattConnection.gattStep = 0;
        gattConnection.cancelPendingCallbacks();
        gattConnection.pendingDevice = null;
        reconnectStalePlayers();
        try {
            // The bond state is only logged; a SecurityException while reading it is caught so the
            // two operations below are still queued.
            if (bluetoothGatt.getDevice() != null && bluetoothGatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDING)
                AnalyticsLogger.logInfo("Bonding", null);
        } catch (SecurityException ex) {
            Log.i("HostService", "Could not get bond state.");
        }
        this.sendPacket(gattConnection, 4, null, null, null);
        this.sendPacket(gattConnection, 5, null, null, null);
    }

    /**
     * Finds the player by the GATT's device and logs a miss. Discovery counts only when
     * PlayerService.SERVICE_UUID is listed with at least one characteristic; otherwise
     * adjustServiceDelay runs and the player goes to state 8. On success it queues five descriptor
     * operations of type 3 and then two type 2 operations, in that order.
     */
    public final void onServicesFound(BluetoothGatt bluetoothGatt) {
        GattConnection gattConnection = this.players.get(bluetoothGatt.getDevice());
        if (gattConnection == null) {
            AnalyticsLogger.logError("PlMiss" + '8');
            return;
        }
        List<BluetoothGattService> services = bluetoothGatt.getServices();
        boolean foundP = false;
        for (BluetoothGattService g : services) {
            if (g.getUuid().equals(PlayerService.SERVICE_UUID)) {
                if (g.getCharacteristics().size() > 0) {
                    foundP = true;
                }
            }
        }
        if (!foundP) {
            gattConnection.adjustServiceDelay("IS");
            gattConnection.appendTrace("NS");
            gattConnection.setState(8);
            return;
        }
        this.sendPacket(gattConnection, 3, PlayerService.READ_CHARACTERISTIC, PlayerService.READ_DESCRIPTOR, null);
        this.sendPacket(gattConnection, 3, PlayerService.MESSAGE_CHARACTERISTIC, PlayerService.CONFIG_DESCRIPTOR, null);
        this.sendPacket(gattConnection, 3, PlayerService.NOTIFY_CHARACTERISTIC, PlayerService.NOTIFY_DESCRIPTOR, null);
        this.sendPacket(gattConnection, 3, PlayerService.READ_CHARACTERISTIC, PlayerService.CONFIG_DESCRIPTOR, null);
        this.sendPacket(gattConnection, 3, PlayerService.NOTIFY_CHARACTERISTIC, PlayerService.CONFIG_DESCRIPTOR, null);
        this.sendPacket(gattConnection, 2, PlayerService.READ_CHARACTERISTIC, null, null);
        this.sendPacket(gattConnection, 2, PlayerService.SECONDARY_READ_CHARACTERISTIC, null, null);
    }

    /**
     * Relays a message from one player. The sender's own connection gets a LinkStepTask on the
     * main thread, and every other player in mode 0 or 1 gets the bytes on MESSAGE_CHARACTERISTIC.
     * A player in another mode is skipped, even when it is the sender.
     */
    public final void onDataReceived(BluetoothDevice device, byte[] value) {
        // Cleared on every call, before the null checks; updateAllPlayers sets it true again.
        acceptingScans = false;
        if (device == null)
            return;
        if (this.players == null)
            return;
        for (GattConnection gattConnection : players.values()) {
            boolean connectedHost = (gattConnection.mode == 1 || gattConnection.mode == 0);
            if (!connectedHost)
                continue;
            // BluetoothDevice.equals compares addresses, so the sender matches its stored
            // connection even through a different device object.
            if (device.equals(gattConnection.bluetoothDevice))
                this.handler.post(new LinkStepTask(5, this, gattConnection));
            else {
                // Players with buzzOrder equal to 1 receive nothing relayed.
                if (gattConnection.buzzOrder == 1)
                    continue;
                // A bare LOCKED message is not forwarded as is but rebuilt by buildNamePacket with
                // the sender's name, looked up by the sending device; a failed lookup gives the
                // unknown_player name.
                if (Arrays.equals(value, LOCKED_TAG)) {
                    GattConnection otherConnection = this.players.get(device);
                    // For the demo
                    if (otherConnection == null && device.getAddress().equals("00:01:02:03:04:05"))
                        otherConnection = ((HostActivity) this.uiListener).playerAdapter.findPlayer("com.bribero.ezbuzzer.PlayerHost".getBytes(StandardCharsets.UTF_8));
                    this.sendPacket(gattConnection, 1, PlayerService.MESSAGE_CHARACTERISTIC, null, buildNamePacket(otherConnection));
                } else
                    this.sendPacket(gattConnection, 1, PlayerService.MESSAGE_CHARACTERISTIC, null, value);

            }
        }
    }

    /**
     * Maps a scan result to a connection or null. It returns null at service state 0 or 3, at
     * states other than 1 without a transient player, or while any player is connecting. A stored
     * match in state 0 or 6 is returned, a match in another state only records the device as
     * pendingDevice, and a new connection is returned only when nothing matches and the state is
     * 1.
     */
    public final GattConnection findOrAddPlayer(BluetoothDevice device, byte[] serviceKey, int rssi) {
        if (this.players == null)
            return null;
        if (this.state != 1 && !this.hasTransientPlayer())
            return null;
        if (this.state == 3 || this.state == 0)
            return null;
        if (this.hasConnectingPlayer()) {
            return null;
        }
        GattConnection gattConnection = new GattConnection(device, serviceKey);
        GattConnection existingConnection = this.players.get(device);
        if (existingConnection == null) {
            // First pass: every matching entry records the RSSI, and the first one in state 0 or 6
            // takes over this device and is returned.
            for (GattConnection other : this.players.values()) {
                if (Arrays.equals(other.keyBytes, serviceKey) || other.matchesDevice(device)) {
                    other.recordRssi(rssi);
                    if (other.state == 0 || other.state == 6) {
                        other.bluetoothDevice = device;
                        Log.i("HostService", new StringBuilder("Existing player ").append(other.describe(true)).append(" found for MAC ").append(device.getAddress()).toString());
                        return other;
                    }
                }
            }
            // Second pass, reached only when no match is in state 0 or 6: the first match decides,
            // and the result is null either way; the device is stored as pendingDevice unless it
            // already is that entry's bluetoothDevice or pendingDevice.
            for (GattConnection gc : this.players.values()) {
                if (Arrays.equals(gc.keyBytes, serviceKey) || gc.matchesDevice(device)) {
                    if (gc.state == 4) {
                        if (device.equals(gc.bluetoothDevice) || device.equals(gc.pendingDevice)) {
                            ;
                        } else {
                            String dummy = gc.pendingDevice == null ? "Null" : gc.pendingDevice.getAddress();
                            Log.i("HostService", new StringBuilder("Dummy MAC ").append(device.getAddress()).append(" added for: ").append(gc.describe(true)).append(". Previous Dummy: ").append(dummy).toString());
                            gc.pendingDevice = device;
                        }
                        return null;
                    }
                    if (gc.state == 0 || gc.state == 6)
                        continue;
                    if (device.equals(gc.bluetoothDevice) || device.equals(gc.pendingDevice)) {
                        ;
                    } else {
                        Log.i("HostService", "Connecting Player found...just store dummy!");
                        gc.pendingDevice = device;
                    }
                    return null;
                }
            }
            Log.i("HostService", "No player found, adding!");
            return this.state == 1 ? gattConnection : null;
        }
        // A device already in the map records the RSSI and is returned only in state 0 or 6.
        existingConnection.recordRssi(rssi);
        if (existingConnection.state == 0 || existingConnection.state == 6) {
            Log.i("HostService", new StringBuilder("Player ").append(existingConnection.describe(true)).append(" found! Status: ").append(existingConnection.state).toString());
            return existingConnection;
        }
        return null;
    }

    /**
     * Builds a 12-byte PTS message from the player's score and teamScore, each as a 4-byte
     * big-endian int or the four bytes HIDE when hidden. Example: score 5, showRank false, locked
     * true gives PTS, 00 00 00 05, HIDE, 01.
     */
    public final void sendScore(GattConnection player, boolean showScoreboard, boolean showRank, boolean locked) {
        byte[]
                scoreBytes = showScoreboard ? ByteBuffer.allocate(4).putInt(player.score).array() : "HIDE".getBytes(StandardCharsets.UTF_8),
                teamScoreBytes = showRank ? ByteBuffer.allocate(4).putInt(player.teamScore).array() : "HIDE".getBytes(StandardCharsets.UTF_8);
        byte[] message = new byte[PTS_TAG.length + 9];
        System.arraycopy(PTS_TAG, 0, message, 0, PTS_TAG.length);
        // Allocation: Position, Length
        // Tag: 0, PTS_TAG.length
        // Score: PTS_TAG.length, 4
        // Rank: PTS_TAG.length + 4, 4
        // Lock? PTS_TAG.length + 8, 1
        System.arraycopy(scoreBytes, 0, message, PTS_TAG.length, 4);
        System.arraycopy(teamScoreBytes, 0, message, PTS_TAG.length + 4, 4);
        message[PTS_TAG.length + 8] = (byte) (locked ? 1 : 0);
        this.sendPacket(player, 1, PlayerService.MESSAGE_CHARACTERISTIC, null, message);
    }

    /**
     * Sends CHA followed by the UTF-8 name to the player stored under this device, and nothing for
     * an unknown device. Example: the name Red gives the six bytes CHARed.
     */
    public final void sendName(BluetoothDevice player, String name) {
        GattConnection gattConnection = this.players.get(player);
        if (gattConnection != null) {
            byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
            byte[] message = new byte[CHA_TAG.length + nameBytes.length];
            System.arraycopy(CHA_TAG, 0, message, 0, CHA_TAG.length);
            System.arraycopy(nameBytes, 0, message, CHA_TAG.length, nameBytes.length);
            this.sendPacket(gattConnection, 1, PlayerService.MESSAGE_CHARACTERISTIC, null, message);
        }
    }

    /**
     * Only players whose bonded flag is false get the name.
     */
    public final void broadcastName(String name) {
        if (this.players == null) return;
        for (GattConnection gattConnection : this.players.values()) {
            if (!gattConnection.bonded)
                this.sendName(gattConnection.bluetoothDevice, name);
        }
    }

    public final void sendScoreTo(BluetoothDevice player, boolean showScore, boolean showRank) {
        if (player == null)
            return;
        GattConnection c = this.players.get(player);
        if (c == null) {
            return;
        }
        // Only players with playerType 0 or 3 get a score, always sent unlocked. An exception
        // while building or queuing it is logged, not thrown.
        if (c.playerType != 0 && c.playerType != 3)
            return;
        try {
            this.sendScore(c, showScore, showRank, false);
        } catch (Exception ex) {
            Log.e("HostService", "Couldn't send score");
        }
    }

    /**
     * Answers the round's first buzz that came over the relay as onDataReceived answers one over
     * Bluetooth: the buzzer gets the reply (FIRST_BUZZ_REPLY, posted there) and every other player
     * LOCKED with the buzzer's name.
     */
    public final void send(BluetoothDevice device, byte[] value) {
        this.onDataReceived(device, LOCKED_TAG);
    }

    /**
     * Sends OPEN when open is true and NOPEN otherwise to every stored player, with no filter on
     * mode or state, unlike updateAllPlayers.
     */
    public final void broadcastOpenState(boolean open) {
        for (GattConnection p : this.players.values()) {
            byte[] message = open ? OPEN_TAG : NOPEN_TAG;
            this.sendPacket(p, 1, PlayerService.MESSAGE_CHARACTERISTIC, null, message);
        }
    }
}
