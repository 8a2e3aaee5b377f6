/*
 * Holds a deferred action for a handler. Its untyped fields take their meaning from kind, and
 * kinds other than 0 and 2 do nothing. Kind 2 is one step of a GattConnection's operation queue,
 * guarded by the connection's operation timeout.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothDevice;

import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.services.PlayerService;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.core.AnalyticsLogger;
import ble.gatt.GattConnection;

import java.util.UUID;

/**
 * Kind 0 hands a received Bluetooth message to the player activity. Kind 2 reads a
 * characteristic for the host. The fields are cast per branch.
 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object target;
    public final Object uuid;
    public final Object data;

    public DispatchTask(Object owner, Object target, Object uuid, Object data, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.uuid = uuid;
        this.data = data;
    }

    @Override public final void run() {
        switch(kind) {
            // owner must be a PlayerService whose callbacks field is a PlayerActivity, or the cast
            // fails. The last argument is always null here.
            case 0:
                ((PlayerActivity) ((PlayerService) owner).callbacks).onBluetoothMessage(
                        (BluetoothDevice) target, (UUID) uuid, (byte[]) data, null);
                return;
            // Kind 2 reads one characteristic of the player service for GattConnection's queue. The
            // result arrives in CharacteristicReadTask, which frees the queue.
            case 2: {
                GattConnection connection = (GattConnection) owner;
                BluetoothGatt gatt = (BluetoothGatt) target;
                // gattStep becomes 4 before the attempt, even when no read can start.
                connection.gattStep = 4;
                BluetoothGattService service = gatt == null ? null : gatt.getService(PlayerService.SERVICE_UUID);
                BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic((UUID) uuid);
                boolean started = false;
                if (characteristic != null) {
                    try {
                        // The 1000 ms operation timeout is armed before the read is issued, so it
                        // covers the whole read.
                        connection.mainHandler.postDelayed(connection.operationTimeoutTask, 1000L);
                        started = gatt.readCharacteristic(characteristic);
                    } catch (SecurityException e) {
                        AnalyticsLogger.logError("SecurityH7");
                    }
                }
                // No read started if gatt, the service or the characteristic is missing, if
                // readCharacteristic returned false, or if a SecurityException was thrown. In that
                // case the timeout is disarmed, busy is cleared and the next queued operation is
                // tried.
                if (!started) {
                    connection.mainHandler.removeCallbacks(connection.operationTimeoutTask);
                    connection.busy = false;
                    connection.processNextOperation(null);
                }
                return;
            }
        }
    }
}
