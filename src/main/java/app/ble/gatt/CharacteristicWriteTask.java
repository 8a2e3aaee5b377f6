/*
 * Handles a characteristic write result on the host service's handler, using the copy that
 * HostGattCallback.onCharacteristicWrite posts with type 0; no other type does anything. The
 * player is found by device. A failed write is retried through the player's operation queue before
 * HostService.finishOperation frees the queue. When a GAME_NAME_COMMAND write completes, the code
 * raises the connection priority. A player not yet in state 4 is then moved to state 4, with its
 * mode set from the write's outcome and its counters reset.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.bribero.ezbuzzer.services.HostService;
import com.bribero.ezbuzzer.services.PlayerService;

import app.core.AnalyticsLogger;
import ble.gatt.GattConnection;

import java.nio.charset.StandardCharsets;

/**
 * Type 0 handles a host write result.
 */
public final class CharacteristicWriteTask implements Runnable {
    public final int type;
    /**
     * The fields are untyped; branch 0 casts them to HostGattCallback, BluetoothGatt and
     * BluetoothGattCharacteristic.
     */
    public final Object listener;
    public final Object gatt;
    public final int status;
    public final Object characteristic;

    public CharacteristicWriteTask(Object listener, Object gatt, int status, Object characteristic, int type) {
        this.type = type;
        this.listener = listener;
        this.gatt = gatt;
        this.status = status;
        this.characteristic = characteristic;
    }

    @Override public final void run() {
        switch (type) {
            case 0: {
                HostGattCallback callback = (HostGattCallback) listener;
                BluetoothGatt gatt = (BluetoothGatt) this.gatt;
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) this.characteristic;
                // The device is captured once and used again below for a second player lookup
                // after finishOperation.
                BluetoothDevice bluetoothDevice = gatt.getDevice();
                GattConnection player = callback.service.players.get(gatt.getDevice());
                if (player != null) {
                    // A GAME_NAME_COMMAND write counts as success whatever its status, so a failed name
                    // write still reaches the setup step below, which sets mode 2.
                    if (status == BluetoothGatt.GATT_SUCCESS ||
                            characteristic.getUuid().equals(PlayerService.GAME_NAME_COMMAND)) {
                        player.failCount = 0;
                    } else {
                        // Status 1 ends the operation at once, without a retry and without touching
                        // failCount.
                        if (status == 1) {
                            HostService.finishOperation(callback.service, player);
                            return;
                        }
                        // Other failures retry like reads: currentOp is requeued while failCount
                        // is under 3, and the fourth consecutive failure resets failCount and is
                        // only logged.
                        if (player.failCount < 3) {
                            player.failCount++;
                            player.operationQueue.add(player.currentOp);
                            player.processNextOperation(null);
                        } else {
                            player.failCount = 0;
                            String value = characteristic.getValue() != null ? new String(characteristic.getValue(), StandardCharsets.UTF_8) : "";
                            // The log key appends at most the first four characters of the written
                            // value, one fewer than min(length, 5). For example, "HELLOWORLD"
                            // gives "HELL", "AB" gives "A", and an empty or null value adds
                            // nothing.
                            AnalyticsLogger.logInfo("WriteErrorTO" + status + value.substring(0, Math.max(0, Math.min(value.length(), 5) - 1)), null);
                        }
                        HostService.finishOperation(callback.service, player);
                        return;
                    }
                } else AnalyticsLogger.logError("PlMiss6");
                // This point is reached by a successful write, a name write or a missing player;
                // the queue is freed before the follow-up work.
                HostService.finishOperation(callback.service, player);
                GattConnection devicePlayer = null;
                if (bluetoothDevice != null) {
                    devicePlayer = callback.service.players.get(bluetoothDevice);
                }
                if (characteristic.getUuid().equals(PlayerService.GAME_NAME_COMMAND)) {
                    try {
                        // A missing Bluetooth connect permission surfaces as SecurityException,
                        // which is only logged, and the setup continues.
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    } catch (SecurityException securityException) {
                        AnalyticsLogger.logError("SecurityH2");
                    }
                    if (devicePlayer != null) {
                        if (devicePlayer.state != 4) {
                            // A successful name write forwards the characteristic and calls
                            // updateMode(true) unless mode is 1, which is left unchanged; a failed
                            // write forces mode 2.
                            if (status == BluetoothGatt.GATT_SUCCESS && devicePlayer.mode != 1) {
                                HostService.notifyCharacteristic(callback.service, gatt.getDevice(), characteristic);
                                devicePlayer.updateMode(true);
                            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                                devicePlayer.mode = 2;
                            }
                            // The counters and disconnectStatuses are reset as the player moves to
                            // state 4 with gattStep 5.
                            devicePlayer.serviceRetries = 0;
                            devicePlayer.connectCount = 0;
                            devicePlayer.transitionTo(4);
                            devicePlayer.gattStep = 5;
                            devicePlayer.disconnectStatuses = "";
                        }
                        // This is sent even when the player was already in state 4, using a fresh
                        // PLAYER_INFO_UUID characteristic with no value.
                        HostService.notifyCharacteristic(callback.service, gatt.getDevice(), new BluetoothGattCharacteristic(PlayerService.PLAYER_INFO_UUID, 0, 0));
                    }
                }
                if (characteristic.getUuid().equals(PlayerService.COMMAND_UUID) && devicePlayer != null &&
                        devicePlayer.state == 12) {
                    devicePlayer.setState(12);
                }
                return;
            }
        }
    }
}
