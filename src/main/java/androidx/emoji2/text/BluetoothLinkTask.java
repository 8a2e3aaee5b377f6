/*
 * Carries out Bluetooth steps for the host and its player connections: starting an MTU request,
 * opening a player's GATT connection, and passing player characteristics on to the host screen.
 * owner, a and b are cast per kind, so whoever creates the task must pass the types its case
 * expects. Cases that start a radio operation catch SecurityException and log a short tag. Where a
 * queued operation could not start, they then free the connection's operation queue.
 */
package androidx.emoji2.text;

/**
 * One of the app's kind-dispatch Runnables: kind picks what run() does with owner, a and b.
 */
public final class BluetoothLinkTask implements Runnable {
    /**
     * Only values 2 to 5 do work; every other value reaches default.
     */
    public final int kind;
    public final Object owner;
    public final Object a;
    public final Object b;

    public BluetoothLinkTask(int kind, Object owner, Object a, Object b) {
        this.kind = kind;
        this.owner = owner;
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        switch (kind) {
            // 2-5: Bluetooth link.
            case 2: {
                // MTU request for GattConnection's queue (op type 4). busy stays set until
                // onMtuChanged frees the queue, or the operation timeout does.
                ble.gatt.GattConnection connection = (ble.gatt.GattConnection) owner;
                android.bluetooth.BluetoothGatt gatt = (android.bluetooth.BluetoothGatt) a;
                boolean started = false;
                try {
                    // The timeout is posted before requestMtu, so a request that starts but never
                    // gets a callback still frees the queue after 3000 ms.
                    connection.mainHandler.postDelayed(connection.operationTimeoutTask, 3000L);
                    started = gatt.requestMtu(512);
                } catch (SecurityException e) {
                    app.core.AnalyticsLogger.logError("SecurityH4");
                }
                // When requestMtu returns false or throws, no callback will come. The timeout is
                // withdrawn and busy cleared so that processNextOperation(null) starts the next
                // queued operation now, rather than 3 s later.
                if (!started) {
                    connection.mainHandler.removeCallbacks(connection.operationTimeoutTask);
                    connection.busy = false;
                    connection.processNextOperation(null);
                }
                break;
            }
            case 3: {
                // connectPlayer's connection: the host callback gets the link's events, and
                // attachGatt arms the connect timeout. Each attempt counts as a service retry.
                com.bribero.ezbuzzer.services.HostService service = (com.bribero.ezbuzzer.services.HostService) owner;
                ble.gatt.GattConnection player = (ble.gatt.GattConnection) a;
                try {
                    // autoConnect false asks for a direct connection, and TRANSPORT_LE forces
                    // Bluetooth Low Energy on dual-mode devices.
                    android.bluetooth.BluetoothGatt gatt = ((android.bluetooth.BluetoothDevice) b).connectGatt(service, false,
                            service.gattCallback, android.bluetooth.BluetoothDevice.TRANSPORT_LE);
                    player.attachGatt(gatt);
                    // The retry count rises only when connectGatt did not throw; after a
                    // SecurityException both the count and the attached handle stay as they were.
                    player.serviceRetries++;
                } catch (SecurityException e) {
                    app.core.AnalyticsLogger.logError("SecurityH9");
                }
                break;
            }
            case 4: {
                // A player's characteristic reaches the host screen.
                com.bribero.ezbuzzer.services.HostService service = (com.bribero.ezbuzzer.services.HostService) owner;
                android.bluetooth.BluetoothGattCharacteristic characteristic = (android.bluetooth.BluetoothGattCharacteristic) b;
                ble.gatt.GattConnection player = service.players.get((android.bluetooth.BluetoothDevice) a);
                // A device that is no longer in players is dropped without a message.
                if (player != null)
                    ((com.bribero.ezbuzzer.HostActivity) service.uiListener).onPlayerMessage(player, characteristic.getUuid(), characteristic.getValue());
                break;
            }
            case 5: {
                // A player notification. The first buzz while buzzing is open locks the others out
                // (LOCKED and the buzzer's name) and tells the buzzer it was first; then the host
                // screen handles it like any message.
                app.ble.gatt.HostGattCallback callback = (app.ble.gatt.HostGattCallback) owner;
                android.bluetooth.BluetoothDevice device = ((android.bluetooth.BluetoothGatt) a).getDevice();
                android.bluetooth.BluetoothGattCharacteristic characteristic = (android.bluetooth.BluetoothGattCharacteristic) b;
                byte[] value = characteristic.getValue();
                ble.gatt.GattConnection player = callback.service.players.get(device);
                // Only the first BUZZ_MESSAGE.length bytes are compared, so a longer value that
                // starts with the buzz still counts. A shorter value does not throw, because
                // copyOfRange pads the copy with zeros. A player whose buzzOrder is -1 never locks
                // the round.
                if (callback.service.acceptingScans && player != null && player.buzzOrder != -1 && value != null
                        && characteristic.getUuid().equals(com.bribero.ezbuzzer.services.PlayerService.COMMAND_UUID)
                        && java.util.Arrays.equals(java.util.Arrays.copyOfRange(value, 0, com.bribero.ezbuzzer.services.PlayerService.BUZZ_MESSAGE.length),
                        com.bribero.ezbuzzer.services.PlayerService.BUZZ_MESSAGE))
                    callback.service.onDataReceived(device, com.bribero.ezbuzzer.services.HostService.LOCKED_TAG);
                // This runs for every notification, whether or not it locked the round, so the
                // host screen sees the buzz as well.
                com.bribero.ezbuzzer.services.HostService.notifyCharacteristic(callback.service, device, characteristic);
                break;
            }
            default:
                break;
        }
    }
}
