/*
 * Enables notifications for one characteristic of the player service and writes the
 * enable-notification value into the given descriptor. GattConnection.processNextOperation posts
 * it on the main handler for type 3 operations, with busy already set. When the gatt, service,
 * characteristic or descriptor is missing, it clears busy and lets the connection start the next
 * queued operation. Failed steps are retried through a LinkStepTask 200 ms later, up to a limit,
 * before the operation is dropped. On success busy stays set, so the queue waits until something
 * clears it, such as operationTimeoutTask, whose chain through GattEventTask kind 2 releases busy
 * after 10 seconds.
 */
package ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import androidx.fragment.app.LinkStepTask;

import app.core.AnalyticsLogger;

import com.bribero.ezbuzzer.services.HostService;
import com.bribero.ezbuzzer.services.PlayerService;

import java.util.UUID;

public final class DescriptorWriteTask implements Runnable {
    public final BluetoothGatt gatt;
    public final GattConnection connection;
    public final HostService.PendingWrite operation;
    public final UUID characteristicUuid;
    public final UUID descriptorUuid;

    public DescriptorWriteTask(GattConnection gattConnection, BluetoothGatt bluetoothGatt, UUID characteristicUuid, UUID descriptorUuid, HostService.PendingWrite pendingWrite) {
        this.connection = gattConnection;
        this.gatt = bluetoothGatt;
        this.characteristicUuid = characteristicUuid;
        this.descriptorUuid = descriptorUuid;
        this.operation = pendingWrite;
    }

    @Override
    public final void run() {
        GattConnection gattConnection = this.connection;
        BluetoothGatt bluetoothGatt = this.gatt;
        UUID characteristicUuid = this.characteristicUuid;
        UUID descriptorUuid = this.descriptorUuid;
        HostService.PendingWrite pendingWrite = this.operation;
        Log.i(GattConnection.logTag, "Writing descriptor!");
        // gattStep is set before any check, so it keeps the value 3 even when the method returns
        // early.
        gattConnection.gattStep = 3;
        if (bluetoothGatt != null) {
            BluetoothGattService bluetoothGattService = bluetoothGatt.getService(PlayerService.SERVICE_UUID);
            if (bluetoothGattService != null) {
                BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(characteristicUuid);
                if (bluetoothGattCharacteristic != null) {
                    boolean success;
                    try {
                        // The result of this call gates the descriptor write, but the descriptor
                        // is still looked up first so that a missing descriptor is handled before
                        // any retry logic.
                        success = bluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
                    }
                    catch (SecurityException securityException) {
                        AnalyticsLogger.logError("SecurityH5");
                        success = false;
                    }
                    BluetoothGattDescriptor bluetoothGattDescriptor = bluetoothGattCharacteristic.getDescriptor(descriptorUuid);
                    // A missing descriptor skips the retry path entirely: no retry is counted and
                    // the queue moves straight on.
                    if (bluetoothGattDescriptor == null) {
                        gattConnection.busy = false;
                        gattConnection.processNextOperation(null);
                        return;
                    }
                    if (success) {
                        success = bluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (success) {
                            try {
                                // The timeout is armed before the write so it covers the callback;
                                // this is 10 seconds against 1 second for characteristic writes,
                                // and the failure path below cancels it.
                                gattConnection.mainHandler.postDelayed(gattConnection.operationTimeoutTask, 10000L);
                                success = bluetoothGatt.writeDescriptor(bluetoothGattDescriptor);
                            }
                            catch (SecurityException securityException) {
                                AnalyticsLogger.logError("SecurityH6");
                                gattConnection.busy = false;
                                gattConnection.processNextOperation(null);
                            }
                        }
                    }
                    if (!success) {
                        // writeRetries is shared with characteristic writes in GattConnection,
                        // which use their own limit of 40 on the same counter.
                        gattConnection.writeRetries++;
                        gattConnection.mainHandler.removeCallbacks(gattConnection.operationTimeoutTask);
                        gattConnection.busy = false;
                        // Retry the descriptor write a limited number of times.
                        if (gattConnection.writeRetries < 10) {
                            // The counter reaches 10 on the tenth straight failure; failures one
                            // to nine each schedule a LinkStepTask of kind 4 carrying the same
                            // operation 200 ms later, with busy already cleared.
                            gattConnection.mainHandler.postDelayed(new LinkStepTask(4, gattConnection, pendingWrite), 200L);
                            return;
                        }
                        // After the last retry the counter is reset, the operation is abandoned
                        // and the first eight characters of the characteristic UUID are logged.
                        gattConnection.writeRetries = 0;
                        gattConnection.processNextOperation(null);
                        AnalyticsLogger.logInfo("DescWrite" + bluetoothGattCharacteristic.getUuid().toString().substring(0, 8), null);
                        return;
                    }
                    // busy stays true here; the queue advances only after busy is cleared
                    // elsewhere, for example by the operation timeout.
                    gattConnection.writeRetries = 0;
                    return;
                }
            }
        }
        // Reached when the gatt, service or characteristic is null, so the queue is never left
        // blocked by an operation that cannot start.
        gattConnection.busy = false;
        gattConnection.processNextOperation(null);
    }
}
