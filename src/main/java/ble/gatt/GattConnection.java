/*
 * Tracks one player's BLE link and serialises its GATT operations. Operations wait in
 * operationQueue, and processNextOperation takes one at a time while busy is false. It either
 * writes a characteristic itself or posts a task for the other operation types on mainHandler, so
 * every step runs on the main looper. Timeout tasks and failure paths clear busy and call
 * processNextOperation again, which keeps the queue moving. setState and transitionTo keep the
 * transient states 3, 6, 9, 10 and 13 from being overwritten by ordinary requests. Equality and
 * hashing depend only on keyBytes.
 */
package ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.LinkStepTask;

import com.bribero.ezbuzzer.services.HostService;
import com.bribero.ezbuzzer.services.PlayerService;

import app.ble.gatt.DispatchTask;


import app.core.HostServiceRef;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class GattConnection
implements Serializable {
    public static final String logTag = GattConnection.class.getSimpleName();
    /**
     * Operations wait here in FIFO order; the head is polled only when busy is false.
     */
    public final ConcurrentLinkedQueue<HostService.PendingWrite> operationQueue = new ConcurrentLinkedQueue<>();
    /**
     * Identifies the connection: equals, hashCode and describe all read only these bytes.
     */
    public final byte[] keyBytes;
    public final GattTimeoutTask reconnectTask = new GattTimeoutTask(1, this);
    /**
     * Posted for each characteristic or descriptor write and removed whenever the next operation
     * starts, so it fires only if the current operation stalls.
     */
    public final GattTimeoutTask operationTimeoutTask = new GattTimeoutTask(2, this);
    public BluetoothDevice bluetoothDevice;
    public BluetoothDevice pendingDevice;
    public BluetoothGatt gatt;
    public GattDisconnectTask timeoutTask;
    public HostServiceRef host;
    public String disconnectStatuses;
    public String socketId;
    public int score;
    public String playerModel;
    public int failCount;
    public int retries;
    public int playerType;
    public int teamScore;
    public String playerVersion;
    public int mode;
    /**
     * True from the moment an operation is taken until a completion, failure or timeout path
     * clears it; while true, processNextOperation returns at once.
     */
    public boolean busy;
    public int buzzOrder;
    public boolean bonded;
    public String traceBuffer = "";
    public int buzzTone = -1;
    /**
     * Holds RSSI magnitudes (sign dropped), at most the 20 most recent.
     */
    public final ArrayList<Integer> rssiSamples = new ArrayList<>();
    public int listPosition = -1;
    public int state = 0;
    public int gattStep = 99;
    public int serviceRetries = 0;
    /**
     * Shared by characteristic and descriptor writes, which count failures against different
     * limits, 40 and 10.
     */
    public int writeRetries;
    public int connectCount = 0;
    public String trace = "";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 200 ms and grows through adjustServiceDelay; mtuDelayMs below grows the same way
     * in GattEventTask.
     */
    public int serviceDelayMs = 200;
    public int mtuDelayMs = 200;
    public final GattTimeoutTask logTask = new GattTimeoutTask(0, this);
    public final GattEventTask connectTimeoutTask = new GattEventTask(0, this);
    public final GattDisconnectTask pingTimeoutTask = new GattDisconnectTask(0, this);
    public long connectTime;
    public final GattEventTask callbackTask = new GattEventTask(1, this);
    public final GattDisconnectTask disconnectTimeoutTask = new GattDisconnectTask(1, this);
    /**
     * The operation most recently taken by processNextOperation; the operation-timeout handler
     * reads it to decide how to react.
     */
    public HostService.PendingWrite currentOp;
    public boolean scoreChanged;
    public String name;
    public boolean autoReconnect;
    public long pingStart;
    public int buzzSource;
    public boolean online;

    public GattConnection(BluetoothDevice bluetoothDevice, byte[] keyBytes) {
        this.keyBytes = keyBytes;
        this.bluetoothDevice = bluetoothDevice;
    }

    public final void appendTrace(String tag) {
        String current = this.trace;
        // The length is checked before appending, so the trace can pass 15 by one tag: 14
        // characters plus "SD" gives 16, and later tags are ignored.
        if (current != null && current.length() < 15) {
            this.trace = this.trace + tag;
        }
    }

    public final boolean matchesDevice(BluetoothDevice bluetoothDevice) {
        BluetoothDevice device = this.bluetoothDevice;
        if (device != null && device.equals(bluetoothDevice)) {
            return true;
        }
        // Matches either the connected device or the device pending a reconnect.
        return (device = this.pendingDevice) != null && device.equals(bluetoothDevice);
    }

    public final void setState(int newState) {
        // In a transient state the requested value is ignored and the state becomes 9; for
        // example, from state 6 a request for 7 gives 9.
        if (!this.isTransient()) {
            Log.i(logTag, new StringBuilder("Changing Status! Old: ").append(this.state).append(". New: ").append(newState).toString());
            this.state = newState;
        } else {
            this.state = 9;
        }
        this.mainHandler.removeCallbacks(this.callbackTask);
        this.mainHandler.removeCallbacks(this.operationTimeoutTask);
        // Every call ends in a disconnect attempt: GattTimeoutTask kind 3 disconnects the gatt 50
        // ms later and arms disconnectTimeoutTask.
        this.mainHandler.postDelayed(new GattTimeoutTask(3, this), 50L);
    }

    /**
     * name wins if set. Otherwise, with withKey set, the key's first five bytes are joined as
     * signed decimals, e.g. {1, -2, 3, 4, 5, 6} gives "1-2345".
     */
    public final String describe(boolean withKey) {
        String string = this.name;
        if (string != null) {
            return string;
        }
        if (!withKey) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        int index = 0;
        byte[] key = this.keyBytes;
        int length = key.length;
        int count = 0;
        // Only the first five key bytes are used.
        while (index < length) {
            // Appending the boxed Byte prints its signed decimal value with no separator; the loop
            // still walks the whole array after the fifth byte.
            Byte keyByte = key[index];
            if (count < 5) {
                stringBuilder.append(keyByte);
            }
            ++index;
            ++count;
        }
        return stringBuilder.toString();
    }

    public final int averageRssi() {
        if (this.rssiSamples.size() == 0) {
            return 0;
        }
        int sum = 0;
        for (int i = 0; i < this.rssiSamples.size(); ++i) {
            sum += this.rssiSamples.get(i).intValue();
        }
        // Integer division truncates; samples 60 and 61 give 121 / 2 = 60.
        return sum / this.rssiSamples.size();
    }

    @Override
    public final boolean equals(Object object) {
        if (object instanceof GattConnection) {
            // Two connections with equal key contents are equal even if their devices differ;
            // hashCode hashes the same bytes so the two stay consistent.
            return Arrays.equals(this.keyBytes, ((GattConnection)object).keyBytes);
        }
        return false;
    }

    public final void adjustServiceDelay(String reason) {
        this.appendTrace("SD");
        int delay = this.serviceDelayMs;
        boolean logStep = delay == 3000;
        // The delay steps 200 to 2000, then 3000, then 4000, and stays at 4000; values from 2000
        // to 2999 go to 3000.
        delay = delay < 2000 ? 2000 : (delay >= 3000 ? 4000 : 3000);
        this.serviceDelayMs = delay;
        // Only the step from exactly 3000 is logged; with reason "TO" the key is "SrvDel4TO".
        if (logStep) {
            app.core.AnalyticsLogger.logInfo(new StringBuilder("SrvDel").append(this.serviceDelayMs / 1000).append(reason).toString(), this.name);
        }
    }

    public final boolean isTransient() {
        int n = this.state;
        return n == 6 || n == 10 || n == 3 || n == 9 || n == 13;
    }

    /**
     * Drops every queued operation and releases busy; currentOp is left as it was.
     */
    public final void clearOperations() {
        this.mainHandler.removeCallbacks(this.operationTimeoutTask);
        while (this.operationQueue.peek() != null) {
            this.operationQueue.poll();
        }
        this.busy = false;
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(this.keyBytes);
    }

    public final void cancelPendingCallbacks() {
        this.mainHandler.removeCallbacks(this.connectTimeoutTask);
        this.mainHandler.removeCallbacks(this.reconnectTask);
    }

    public final void transitionTo(int newState) {
        block3 : {
            block4 : {
                block2 : {
                    // While transient, a request for 12 becomes 13 and a request for 8 becomes 9;
                    // any other value is stored as given. From state 6, transitionTo(12) gives 13
                    // and transitionTo(0) gives 0.
                    if (!this.isTransient()) break block2;
                    if (newState == 12) {
                        this.state = 13;
                    }
                    if (newState == 8) {
                        this.state = 9;
                    }
                    if (newState == 12) break block3;
                    if (newState != 8) break block4;
                    break block3;
                }
                // Outside transient states the value is stored as given; unlike setState, no
                // disconnect is posted.
                if (this.state == newState) break block3;
            }
            this.state = newState;
        }
    }

    public final void attachGatt(BluetoothGatt bluetoothGatt) {
        this.gatt = bluetoothGatt;
        // A null gatt is stored but arms nothing and cancels nothing.
        if (bluetoothGatt != null) {
            // connectTimeoutTask is GattEventTask kind 0, which after 25 seconds runs
            // GattDisconnectTask kind 2.
            this.mainHandler.postDelayed(this.connectTimeoutTask, 25000L);
            if (this.isTransient()) {
                this.mainHandler.removeCallbacks(this.reconnectTask);
                // While transient, the 3-second reconnect fallback is re-armed only while
                // serviceRetries is at most 2.
                if (this.serviceRetries <= 2) {
                    this.mainHandler.postDelayed(this.reconnectTask, 3000L);
                }
            }
        }
    }

    public final void updateMode(boolean joined) {
        int n = this.mode;
        // joined always ends in mode 1 from any mode 0 to 3; otherwise modes 0 and 1 become 0 and
        // modes 2 and 3 become 3, and other values are left alone.
        if (n == 1 || n == 0) {
            this.mode = joined ? 1 : 0;
        }
        n = this.mode;
        if (n == 2 || n == 3) {
            this.mode = joined ? 1 : 3;
        }
    }

    public final void setPingEnabled(boolean enabled) {
        if (enabled) {
            this.pingStart = System.currentTimeMillis();
            // pingTimeoutTask is GattDisconnectTask kind 0, which raises UI event 1 unless pings
            // are disabled within 10 seconds.
            this.mainHandler.postDelayed(this.pingTimeoutTask, 10000L);
        } else {
            this.mainHandler.removeCallbacks(this.pingTimeoutTask);
        }
    }

    public final void recordRssi(int rssi) {
        if (rssi < 0) {
            rssi *= -1;
        }
        this.rssiSamples.add(rssi);
        if (this.rssiSamples.size() > 20) {
            // Removing index 0 drops the oldest sample, keeping a sliding window of 20.
            this.rssiSamples.remove(0);
        }
    }

    public final void processNextOperation(HostService.PendingWrite operation) {
        // A busy connection ignores the call; only the path that clears busy restarts the queue.
        if (this.busy) return;
        this.mainHandler.removeCallbacks(this.operationTimeoutTask);
        // An explicit operation runs ahead of the queue, as GattDispatchTask does for opcodes
        // other than 0.
        if (operation == null) {
            operation = this.operationQueue.poll();
        }
        if (operation == null) return;
        this.busy = true;
        this.currentOp = operation;
        UUID characteristicUuid = operation.characteristicUuid;
        UUID descriptorUuid = operation.descriptorUuid;
        BluetoothGatt bluetoothGatt = this.gatt;
        int type = operation.type;
        // Type 1 is written inline below; type 2 goes to DispatchTask and type 3 to
        // DescriptorWriteTask after 200 ms, type 4 after mtuDelayMs, and type 5 to LinkStepTask
        // kind 3 after serviceDelayMs.
        if (type != 1) {
            if (type != 2) {
                if (type != 3) {
                    if (type != 4) {
                        if (type != 5) return;
                        this.gattStep = 2;
                        if (bluetoothGatt != null) {
                            this.mainHandler.postDelayed(new LinkStepTask(3, this, bluetoothGatt), this.serviceDelayMs);
                            return;
                        }
                        // With no gatt the operation is dropped and the next one is tried.
                        this.busy = false;
                        this.processNextOperation(null);
                        return;
                    }
                    if (bluetoothGatt != null) {
                        this.mainHandler.postDelayed(new androidx.emoji2.text.BluetoothLinkTask(2, this, bluetoothGatt, operation), this.mtuDelayMs);
                        return;
                    }
                    this.busy = false;
                    this.processNextOperation(null);
                    return;
                }
                this.mainHandler.postDelayed(new DescriptorWriteTask(this, bluetoothGatt, characteristicUuid, descriptorUuid, operation), 200L);
                return;
            }
            this.mainHandler.postDelayed(new DispatchTask(this, bluetoothGatt, characteristicUuid, operation, 2), 200L);
            return;
        }
        byte[] payload = operation.payload;
        if (bluetoothGatt != null) {
            try {
                BluetoothGattService bluetoothGattService = bluetoothGatt.getService(PlayerService.SERVICE_UUID);
                if (bluetoothGattService != null) {
                    BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(characteristicUuid);
                    if (bluetoothGattCharacteristic != null && bluetoothGatt.getDevice() != null) {
                        bluetoothGattCharacteristic.setValue(payload);
                        boolean written;
                        try {
                            // Characteristic writes get a 1-second timeout; when it fires,
                            // GattEventTask kind 2 releases busy.
                            this.mainHandler.postDelayed(this.operationTimeoutTask, 1000L);
                            written = bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
                        }
                        catch (SecurityException securityException) {
                            this.busy = false;
                            this.processNextOperation(null);
                            return;
                        }
                        catch (Exception exception) {
                            this.busy = false;
                            this.processNextOperation(null);
                            return;
                        }
                        if (!written) {
                            // Requeue the failed write a limited number of times.
                            if (++this.writeRetries < 40) {
                                this.mainHandler.postDelayed(new GattDispatchTask(this, operation, 0), 50L);
                            } else {
                                this.writeRetries = 0;
                            }
                            this.busy = false;
                            // Releasing busy before the call lets the next operation start at
                            // once; processNextOperation also removes the timeout armed above.
                            this.processNextOperation(null);
                        } else {
                            this.writeRetries = 0;
                        }
                        return;
                    }
                }
            }
            catch (Exception exception) {
                // Exceptions from the service or characteristic lookup are only logged, then the
                // code below releases the queue.
                Log.i(logTag, "Exception writing characteristic: " + exception);
            }
        }
        this.busy = false;
        this.processNextOperation(null);
    }

    @Override
    public final String toString() {
        // Gives the name or an empty string, never the key bytes.
        return this.describe(false);
    }
}
