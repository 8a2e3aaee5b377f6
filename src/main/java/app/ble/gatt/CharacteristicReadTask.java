/*
 * Handles one characteristic read result on the host service's handler, using the copy that
 * HostGattCallback.onCharacteristicRead posts. The player's GattConnection is found by device. A
 * failed read is retried or logged and then returns. A successful read resets failCount and frees
 * the queue through HostService.finishOperation before the value is used. A successful STATUS_UUID
 * read finishes setting up the player: it cancels the player's timeout, reports a reconnection for
 * a transient player, sends the game name and schedules two tasks that carry the device tag.
 */
package app.ble.gatt;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.LinkStepTask;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.services.HostService;
import com.bribero.ezbuzzer.services.PlayerService;

import app.core.AnalyticsLogger;
import app.listeners.ConnectionEventRunnable;
import ble.gatt.GattConnection;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class CharacteristicReadTask implements Runnable {
    public final HostGattCallback host;
    public final BluetoothGatt gatt;
    /**
     * Raw GATT status of the read; only BluetoothGatt.GATT_SUCCESS (0) is treated as a successful
     * read below.
     */
    public final int status;
    /**
     * Copy with its own value array, made by HostGattCallback.onCharacteristicRead before this
     * task was posted.
     */
    public final BluetoothGattCharacteristic characteristic;

    public CharacteristicReadTask(HostGattCallback host, BluetoothGatt gatt, int status,
                                  BluetoothGattCharacteristic characteristic) {
        this.host = host;
        this.gatt = gatt;
        this.status = status;
        this.characteristic = characteristic;
    }

    @Override public final void run() {
        // Players are keyed by BluetoothDevice, so a read from an unregistered device finds null
        // and skips the retry handling.
        GattConnection player = host.service.players.get(gatt.getDevice());
        if (player != null) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // A failed read requeues currentOp up to 3 times (failCount 0→1→2→3). The fourth
                // failure in a row resets the counter and only logs. Both paths end after
                // finishOperation.
                if (player.failCount < 3) {
                    player.failCount++;
                    player.operationQueue.add(player.currentOp);
                    player.processNextOperation(null);
                } else {
                    player.failCount = 0;
                    AnalyticsLogger.logInfo("ReadErrorTO" + status, null);
                }
                HostService.finishOperation(host.service, player);
                return;
            }
            // A successful read clears the retry counter, so the three-retry limit counts only
            // consecutive failures.
            player.failCount = 0;
        } else AnalyticsLogger.logError("PlMiss5");
        HostService.finishOperation(host.service, player);
        // DATA_UUID reads that returned a value are forwarded for a known player. STATUS_UUID
        // reads are forwarded at the end of the block below.
        if (characteristic.getUuid().equals(PlayerService.DATA_UUID) && player != null && characteristic.getValue() != null) {
            HostService.notifyCharacteristic(host.service, gatt.getDevice(), characteristic);
        }
        if (status == BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(PlayerService.STATUS_UUID)) {
            if (player != null) {
                // The status reply ends the wait: the pending timeoutTask is removed and its field
                // cleared before the other pending callbacks are cancelled.
                player.mainHandler.removeCallbacks(player.timeoutTask);
                player.timeoutTask = null;
                player.cancelPendingCallbacks();
            }
            if (player != null && player.isTransient()) {
                Activity activity = (HostActivity) host.service.uiListener;
                activity.runOnUiThread(new ConnectionEventRunnable(activity, 3, 0, player));
                player.setPingEnabled(false);
                if (player.mode == 1)
                    host.service.handler.post(new LinkStepTask(7, host, player));
                // Elapsed time since pingStart is logged in whole seconds by integer division; for
                // example, 12500 ms logs 12.
                Log.i("HostService", "Player " + player.describe(false) + " was reconnected! Time: " + ((System.currentTimeMillis() - player.pingStart) / 1000));
            }
            HostService service = host.service;
            BluetoothDevice device = gatt.getDevice();
            String gameName = ((HostActivity) host.service.uiListener).gameNameText.getText().toString();
            GattConnection devicePlayer = service.players.get(device);
            if (devicePlayer != null && gameName != null) {
                byte[] nameBytes = gameName.getBytes(StandardCharsets.UTF_8);
                service.sendPacket(devicePlayer, 1, PlayerService.GAME_NAME_COMMAND, null, nameBytes);
                byte[] tag = HostService.ANDROID_TAG;
                byte[] purchaseTag = HostService.PURCHASE_TAG;
                // The buffer holds ANDROID_TAG followed by PURCHASE_TAG, so 4-byte and 3-byte tags
                // give a 7-byte array. It is built every time but used only when the stored
                // purchase status is 4.
                ByteBuffer buffer = ByteBuffer.wrap(new byte[tag.length + purchaseTag.length]);
                buffer.put(tag);
                buffer.put(purchaseTag);
                int purchaseStatus = PreferenceManager.getDefaultSharedPreferences(service).getInt("bmatic.ezbuzzer.KEY_PURCHASE", 0);
                Log.i("HostService", "Sending Purchase Status: " + purchaseStatus);
                // Purchase status 4 sends the extended tag
                if (purchaseStatus == 4) {
                    tag = buffer.array();
                }
                // Both tasks get the same tag and are posted after the game name packet, 200 ms
                // and 400 ms later, so they run in that order on service.handler.
                service.handler.postDelayed(new androidx.fragment.app.PlayerLinkTask(2, service, devicePlayer, tag), 200L);
                service.handler.postDelayed(new androidx.fragment.app.TagLogTask(1, service, devicePlayer, tag), 400L);
            }
            HostService.notifyCharacteristic(host.service, gatt.getDevice(), characteristic);
        }
        if (status != BluetoothGatt.GATT_SUCCESS && characteristic.getUuid().equals(PlayerService.STATUS_UUID) && player != null) {
            player.appendTrace("PN");
            player.setState(5);
        }
    }
}
