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
 * Orientation 0 hands a received Bluetooth message to the player activity. Orientation 2 reads a
 * characteristic for the host. The fields are cast per branch.
 */
public final class DispatchTask implements Runnable {
    public final int orientation;
    public final Object mode;
    public final Object op;
    public final Object obs;
    public final Object state;

    public DispatchTask(Object mode, Object op, Object obs, Object state, int orientation) {
        this.orientation = orientation;
        this.mode = mode;
        this.op = op;
        this.obs = obs;
        this.state = state;
    }

    @Override public final void run() {
        switch(orientation) {
            case 0:
                ((PlayerActivity) ((PlayerService) mode).callbacks).onBluetoothMessage(
                        (BluetoothDevice) op, (UUID) obs, (byte[]) state, null);
                return;
            // Kind 2 reads one characteristic of the player service for GattConnection's queue. The
            // result arrives in CharacteristicReadTask, which frees the queue.
            case 2: {
                GattConnection connection = (GattConnection) mode;
                BluetoothGatt gatt = (BluetoothGatt) op;
                connection.gattStep = 4;
                BluetoothGattService service = gatt == null ? null : gatt.getService(PlayerService.SERVICE_UUID);
                BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic((UUID) obs);
                boolean started = false;
                if (characteristic != null) {
                    try {
                        connection.mainHandler.postDelayed(connection.operationTimeoutTask, 1000L);
                        started = gatt.readCharacteristic(characteristic);
                    } catch (SecurityException e) {
                        AnalyticsLogger.logError("SecurityH7");
                    }
                }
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
