/*
 * Implements the Android GATT server callback for the player side of a Bluetooth LE link, and
 * defers every event to playerService.mainHandler so each handler runs on that handler's thread.
 * Reads of the name and device-details characteristics are answered from the attached activity,
 * the preferences and the build info. A write to the player ID characteristic picks which device
 * becomes playerService.currentDevice (the host), updates the address-keyed devices map and
 * forwards the value. Connection changes move DeviceRecord modes between 0 and 4, clear or keep
 * the host, and cancel or schedule pendingTimeout. All of this state lives on PlayerService and is
 * shared with code that also posts to the same handler.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.fragment.app.DeviceTask;
import androidx.fragment.app.LinkStepTask;

import ble.gatt.DeviceRecord;

import com.bribero.ezbuzzer.PlayerActivity;
import com.bribero.ezbuzzer.services.PlayerService;

import app.fonts.ActionRunnable;

import app.listeners.ConnectionEventRunnable;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public final class PlayerGattCallback extends BluetoothGattServerCallback {
    public static final int KIND = 0;
    /**
     * Public, so the static handle* helpers can reach the service through the callback instance
     * they receive.
     */
    public final PlayerService playerService;

    public PlayerGattCallback(PlayerService service) {
        this.playerService = service;
    }

    // ****** DESCRIPTOR METHODS *******
    @Override
    public final void onDescriptorReadRequest(final BluetoothDevice device, final int requestId, final int offset, final BluetoothGattDescriptor descriptor) {
        // Every callback here defers its work to playerService.mainHandler. In this class,
        // devices, currentDevice and pendingTimeout are therefore only touched on that
        // handler's thread.
        playerService.mainHandler.post(new GattConnectionTask(this, device, requestId, offset, descriptor, 1));
    }

    /**
     * The value is copied before posting because the lambda runs later on another thread, and a
     * null value becomes an empty array. The reply always echoes the written bytes with success,
     * whatever preparedWrite or responseNeeded say, and only then is the base class called with
     * the copy.
     */
    @Override
    public final void onDescriptorWriteRequest(final BluetoothDevice device, final int requestId, final BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, final int offset, byte[] value) {
        if (value == null) value = new byte[0];
        final byte[] valueCopy = new byte[value.length];
        System.arraycopy(value, 0, valueCopy, 0, value.length);

        playerService.mainHandler.post(() -> {
            PlayerService.sendGattResponse(playerService, device, requestId, BluetoothGatt.GATT_SUCCESS, offset, valueCopy);
            // Inside a lambda, super still refers to BluetoothGattServerCallback, because a lambda
            // shares the enclosing method's this.
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, valueCopy);
        });
    }

    /**
     * Runs the base-class descriptor read first, then answers with success and an empty payload.
     * The request offset is echoed back unchanged, so every descriptor reads as empty.
     */
    public static void handleDescriptorRead(PlayerGattCallback callback, BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        callback.superOnDescriptorReadRequest(device, requestId, offset, descriptor);
        PlayerService.sendGattResponse(callback.playerService, device, requestId, BluetoothGatt.GATT_SUCCESS, offset, new byte[0]);
    }

    // *********** CHARACTERISTIC METHODS **************
    @Override
    public final void onCharacteristicReadRequest(final BluetoothDevice device, final int requestId, final int offset, final BluetoothGattCharacteristic characteristic) {
        // Only the UUID, properties and permissions are copied, so the lambda branches on UUID
        // alone. No stored characteristic value is used to build any reply.
        BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());

        playerService.mainHandler.post(() -> {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            if (copy.getUuid().equals(PlayerService.PLAYER_NAME_UUID)) {
                if (playerService.callbacks != null) {
                    // Assumes callbacks is a PlayerActivity. With no player attached or no
                    // name, the reply is still success but empty.
                    String name = ((PlayerActivity) playerService.callbacks).viewModel.playerName.get();
                    if (name != null) {
                        // The name goes out as UTF-8 in one response, so "Ann" gives the 3 bytes
                        // 41 6E 6E.
                        PlayerService.sendGattResponse(playerService, device, requestId, BluetoothGatt.GATT_SUCCESS, offset, name.getBytes(StandardCharsets.UTF_8));
                    } else {
                        PlayerService.sendGattResponse(playerService, device, requestId, BluetoothGatt.GATT_SUCCESS, offset, new byte[0]);
                    }
                } else {
                    PlayerService.sendGattResponse(playerService, device, requestId, BluetoothGatt.GATT_SUCCESS, offset, new byte[0]);
                }
            } else if (copy.getUuid().equals(PlayerService.DEVICE_DETAILS_UUID)) {
                // The details are built only when a player is attached and the GATT server exists.
                if (playerService.callbacks != null && playerService.gattServer != null) {
                    // ByteBuffer is big-endian by default, so 336 is written as 00 00 01 50.
                    byte[] versionCodeBytes = ByteBuffer.allocate(Integer.BYTES)
                            .putInt(336)
                            .array();

                    byte[] versionNameBytes = "7.4.0".getBytes(StandardCharsets.UTF_8);
                    // The model is cut to its first 30 characters and a null model becomes
                    // UNKNOWN. A 35-character model keeps characters 0 to 29.
                    String deviceName = Build.MODEL != null ? (Build.MODEL.length() > 30 ? Build.MODEL.substring(0, 30) : Build.MODEL) : "UNKNOWN";
                    byte[] modelBytes = deviceName.getBytes(StandardCharsets.UTF_8);

                    // Layout: header, 4-byte version code, 1-byte length and version name, 1-byte
                    // length and model, 1 purchase byte, 1-byte length and player ID. With a
                    // 7-byte model and a 16-byte ID this is header + 4 + 6 + 8 + 1 + 17 = header +
                    // 36 bytes. This relies on getPlayerKey() returning the same length here
                    // and on the later call.
                    byte[] detailsMessage = new byte[PlayerService.PROTOCOL_HEADER.length + versionCodeBytes.length + 1 + versionNameBytes.length + 1 + modelBytes.length + 1 + playerService.getPlayerKey().length + 1];

                    // Protocol Header & Version
                    System.arraycopy(PlayerService.PROTOCOL_HEADER, 0, detailsMessage, 0, PlayerService.PROTOCOL_HEADER.length);
                    // position is the write cursor. It starts just after the header, and each
                    // field below advances it by exactly the bytes it copied.
                    int position = PlayerService.PROTOCOL_HEADER.length + 0;
                    System.arraycopy(versionCodeBytes, 0, detailsMessage, position, versionCodeBytes.length);
                    position += versionCodeBytes.length;

                    // Version Name
                    byte[] versionNameBytesLength = new byte[]{(byte) versionNameBytes.length};
                    // The length prefix is a single byte, so the 5-byte name "7.4.0" is written as
                    // 05 followed by its five bytes.
                    System.arraycopy(versionNameBytesLength, 0, detailsMessage, position, 1);
                    position += 1;
                    System.arraycopy(versionNameBytes, 0, detailsMessage, position, versionNameBytes.length);
                    position += versionNameBytes.length;

                    // Model Name
                    byte[] modelBytesLength = new byte[]{(byte) modelBytes.length};
                    System.arraycopy(modelBytesLength, 0, detailsMessage, position, 1);
                    position += 1;
                    System.arraycopy(modelBytes, 0, detailsMessage, position, modelBytes.length);
                    position += modelBytes.length;

                    // Purchased Status
                    int purchaseStatus = PreferenceManager.getDefaultSharedPreferences(playerService).getInt("bmatic.ezbuzzer.KEY_PURCHASE", 1);
                    // Only the stored values 2 and 4 count as unlocked. Every other value,
                    // including the default, sends F.
                    boolean unlocked = purchaseStatus == 2 || purchaseStatus == 4;
                    String unlockedString = unlocked ? "P" : "F";
                    byte[] unlockedBytes = unlockedString.getBytes(StandardCharsets.UTF_8);
                    // Just the first byte of the one-letter string is copied, so this field is
                    // always one ASCII byte, P or F.
                    System.arraycopy(unlockedBytes, 0, detailsMessage, position, 1);
                    position += 1;

                    // Player ID
                    byte[] playerIdBytes = playerService.getPlayerKey();
                    byte[] playerIdBytesLength = new byte[]{(byte) playerIdBytes.length};
                    System.arraycopy(playerIdBytesLength, 0, detailsMessage, position, 1);
                    position += 1;
                    // After this copy the cursor reaches the end of detailsMessage exactly, as
                    // long as the key length matches the one used for the allocation.
                    System.arraycopy(playerIdBytes, 0, detailsMessage, position, playerIdBytes.length);

                    // The whole message goes out in one response, together with the offset of the
                    // request.
                    PlayerService.sendGattResponse(playerService, device, requestId, BluetoothGatt.GATT_SUCCESS, offset, detailsMessage);
                } else {
                    // As for the name, with no player attached the reply is still success but empty.
                    PlayerService.sendGattResponse(playerService, device, requestId, BluetoothGatt.GATT_SUCCESS, offset, new byte[0]);
                }
            } else {
                // Any characteristic other than the name and the details gets a failure status and
                // no data.
                PlayerService.sendGattResponse(playerService, device, requestId, BluetoothGatt.GATT_FAILURE, offset, new byte[0]);
            }
        });
    }

    /**
     * As with descriptor writes, the bytes and the characteristic's UUID, properties and
     * permissions are copied before posting. The handler thread then only works on snapshots.
     */
    @Override
    public final void onCharacteristicWriteRequest(final BluetoothDevice device, final int requestId, final BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, final int offset, byte[] value) {
        if (value == null) value = new byte[0];
        final byte[] valueCopy = new byte[value.length];
        System.arraycopy(value, 0, valueCopy, 0, value.length);

        BluetoothGattCharacteristic characteristicCopy = new BluetoothGattCharacteristic(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
        playerService.mainHandler.post(() -> {
            super.onCharacteristicWriteRequest(device, requestId, characteristicCopy, preparedWrite, responseNeeded, offset, valueCopy);

            // The record is read before any branch changes the map. The player ID branch reads it
            // again after the removal loop.
            DeviceRecord deviceRecord = playerService.devices.get(device.getAddress());

            // In this branch the writer always ends up with a mode 0 record, and stale records are
            // dropped. The host is chosen, and the writer gets success only if it is that host.
            if (characteristicCopy.getUuid().equals(PlayerService.PLAYER_ID_UUID)) {
                // Record the writer in mode 0
                if (deviceRecord == null) {
                    deviceRecord = new DeviceRecord(device);
                    deviceRecord.mode = 0;
                    playerService.devices.put(device.getAddress(), deviceRecord);
                } else {
                    deviceRecord.mode = 0;
                }

                // Remove records left in modes 3, 4 and 1
                Iterator<DeviceRecord> iterator = playerService.devices.values().iterator();
                while (iterator.hasNext()) {
                    DeviceRecord currentRecord = iterator.next();
                    boolean mustRemove = currentRecord.mode == 3 || currentRecord.mode == 4 || currentRecord.mode == 1;
                    if (mustRemove) {
                        iterator.remove();
                    }
                }

                // Set the currentDevice if it is null or if we are in searching mode
                if (playerService.currentDevice == null || playerService.isHostFree()) {
                    playerService.currentDevice = device;
                }

                // Stop the pending timeout while searching
                if (playerService.isHostFree()) {
                    playerService.mainHandler.removeCallbacks(playerService.pendingTimeout);
                }
                // Notify on the host characteristic before the response
                playerService.notifyActivity(device, PlayerService.HOST_UUID, new byte[0]);

                // If this device matches the currentDevice, return success
                int status = BluetoothGatt.GATT_FAILURE;
                // currentDevice cannot be null here, since the step above assigns it when it was
                // null. A writer that is not the host still has its record and name saved but
                // receives GATT_FAILURE.
                if (device.getAddress().equals(playerService.currentDevice.getAddress())) {
                    status = BluetoothGatt.GATT_SUCCESS;
                }

                PlayerService.sendGattResponse(playerService, device, requestId, status, offset, new byte[0]);
                // Reading again returns the writer's mode 0 record, which the loop never removes.
                // The written bytes are stored as its name, decoded as UTF-8.
                deviceRecord = playerService.devices.get(device.getAddress());
                if (deviceRecord != null) {
                    deviceRecord.name = new String(valueCopy, StandardCharsets.UTF_8);
                }

                // Forward the value only if the writer is the host
                if (device.equals(playerService.currentDevice))
                    playerService.notifyActivity(device, characteristicCopy.getUuid(), valueCopy);
            } else if (characteristicCopy.getUuid().equals(PlayerService.DEVICE_DETAILS_UUID)) {
                // This branch only logs; no GATT response is sent for writes to the details
                // characteristic.
                Log.i("PlayerService", "Device Details called: No action needed!");
            } else {
                // Any other characteristic is acknowledged and its value handed to the activity.
                PlayerService.sendGattResponse(playerService, device, requestId, BluetoothGatt.GATT_SUCCESS, offset, new byte[0]);
                playerService.notifyActivity(device, characteristicCopy.getUuid(), valueCopy);
            }
        });
    }

    // ******* OTHER METHODS **********
    @Override
    public final void onServiceAdded(final int status, final BluetoothGattService service) {
        // Status, service and this callback are handed to a ConnectionEventRunnable, which runs on
        // the handler thread.
        playerService.mainHandler.post(new ConnectionEventRunnable(this, status, 4, service));
    }

    /**
     * Starts advertising with true, then calls the base onServiceAdded. The status is not checked
     * first, so advertising starts whatever the add result was.
     */
    public static void handleServiceAdded(PlayerGattCallback callback, int status, BluetoothGattService service) {
        callback.playerService.startAdvertising(true);
        callback.superOnServiceAdded(status, service);
    }

    @Override
    public final void onConnectionStateChange(final BluetoothDevice device, final int status, final int newState) {
        playerService.mainHandler.post(() -> {
            super.onConnectionStateChange(device, status, newState);

            Log.i("PlayerService", "Connection Event! MAC: " + device.getAddress() + ". State: " + newState + ". Status: " + status);

            // Read once for both branches. A null means the device has no record yet, for example
            // because it has never written the player ID.
            DeviceRecord deviceRecord = playerService.devices.get(device.getAddress());
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // Request the preferred PHY, if available.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (playerService.gattServer != null) {
                        try {
                            // Asks for LE 2M PHY for both transmit and receive. Any failure,
                            // including a missing permission, is only logged and the connection
                            // goes on.
                            playerService.gattServer.setPreferredPhy(device, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                        } catch (SecurityException e) {
                            Log.i("PlayerService", "Could not set PHY");
                        } catch (Exception e) {
                            Log.i("PlayerService", "Preferred Phy Exception");
                        }
                    }
                }
                // While searching, cancel the pending timeout
                if (playerService.isHostFree()) {
                    playerService.mainHandler.removeCallbacks(playerService.pendingTimeout);
                }

                // Known device
                if (deviceRecord != null) {
                    Log.i("PlayerService", "Connecting to existing Host. Status: " + deviceRecord.mode);

                    // A known record in mode 4 turns into mode 3 only while a host is set. Then,
                    // while the host is free, any current host is cleared.
                    if (deviceRecord.mode == 4 && playerService.currentDevice != null) {
                        deviceRecord.mode = 3;
                    }
                    if (playerService.isHostFree() && playerService.currentDevice != null) {
                        playerService.currentDevice = null;
                    }
                } else {
                    // If there isn't a host already connected, notify that a device has connected
                    if (playerService.countAvailable() == 0 && playerService.currentDevice == null) {
                        // This notification with an empty payload is sent only when no record
                        // counts as available and there is no host.
                        playerService.notifyActivity(device, PlayerService.STATUS_UUID, new byte[0]);
                    } else {
                        // Clear the host and stop if its record is in mode 3 or 4; without a record, clear it while searching
                        if (playerService.currentDevice != null) {
                            DeviceRecord currentHost = playerService.devices.get(playerService.currentDevice.getAddress());
                            if (currentHost != null) {
                                if (currentHost.mode == 3 || currentHost.mode == 4) {
                                    playerService.currentDevice = null;
                                    playerService.mainHandler.removeCallbacks(playerService.pendingTimeout);
                                    // This return skips the loop below, so in this case mode 4
                                    // records stay in mode 4.
                                    return;
                                }
                            } else if (playerService.isHostFree()) {
                                playerService.currentDevice = null;
                                playerService.mainHandler.removeCallbacks(playerService.pendingTimeout);
                            }
                        }
                    }

                    // Reached for a new device in every case except that early return. Each mode 4
                    // record becomes mode 1, so modes {4, 3, 4} become {1, 3, 1}.
                    for (DeviceRecord currentRecord : playerService.devices.values()) {
                        if (currentRecord.mode == 4) {
                            currentRecord.mode = 1;
                        }
                    }
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // Copied to a local so that the null check and the call use the same reference.
                BluetoothGattServer gattServer = playerService.gattServer;
                if (gattServer != null) {
                    try {
                        // The server side also cancels the connection. Failures, including a
                        // missing permission, are only logged.
                        gattServer.cancelConnection(device);
                    } catch (SecurityException e) {
                        Log.i("PlayerService", "Security Exception!");
                    } catch (Exception e) {
                        Log.i("PlayerService", "Exception canceling connection!");
                    }
                }

                // Drop the record of a device in mode 2
                if (deviceRecord != null && deviceRecord.mode == 2) {
                    // Removing the record also skips the host notification at the end of this
                    // branch.
                    playerService.devices.remove(device.getAddress());
                } else {
                    if (playerService.currentDevice != null && deviceRecord != null) {
                        // The disconnected device is the current host. Its record goes to mode 3,
                        // and a fresh DeviceTask replaces pendingTimeout.
                        if (device.getAddress().equals(playerService.currentDevice.getAddress())) {
                            deviceRecord.mode = 3;
                            // The old timeout is removed before it is replaced, so it cannot fire
                            // once replaced.
                            playerService.mainHandler.removeCallbacks(playerService.pendingTimeout);
                            playerService.pendingTimeout = new DeviceTask(9, this, deviceRecord);

                            // Schedule the timeout when a player is attached and the record isn't pairing
                            if (playerService.callbacks != null && !deviceRecord.pairing) {
                                // The delay is 10000 ms, or 10 seconds. When the task is not
                                // posted, it is still kept in pendingTimeout, so later
                                // removeCallbacks calls on it have nothing to remove.
                                playerService.mainHandler.postDelayed(playerService.pendingTimeout, 10000L);
                            }

                            playerService.startAdvertising(false);
                            Log.i("PlayerService", "Disconnected from Connected Host");
                        } else {
                            // A known device that is not the host drops to mode 1, and the timeout
                            // is left untouched.
                            deviceRecord.mode = 1;
                            Log.i("PlayerService", "Disconnected from Alternate Host");
                        }
                    } else if (playerService.currentDevice != null) {
                        // There is no record but a host is set, so only a log line is written.
                        Log.i("PlayerService", "Kicked out; already searching");
                    } else if (playerService.callbacks != null) {
                        // With no record and no host, a LinkStepTask is posted, but only while a
                        // player is attached.
                        playerService.mainHandler.post(new LinkStepTask(9, this, device));
                    }
                    // Notify the device on the host characteristic
                    playerService.notifyActivity(device, PlayerService.HOST_UUID, new byte[0]);
                }
            }
        });
    }

    @Override
    public final void onNotificationSent(final BluetoothDevice device, final int status) {
        // The device and this callback are wrapped in an ActionRunnable, which runs on the handler
        // thread.
        playerService.mainHandler.post(new ActionRunnable(7, this, device));
    }

    /**
     * The static handlers have no access to super, so this bridge lets them reach the base-class
     * method.
     */
    private void superOnServiceAdded(int status, BluetoothGattService service) {
        super.onServiceAdded(status, service);
    }

    /**
     * Same bridge for descriptor reads, used by handleDescriptorRead before it sends its empty
     * reply.
     */
    private void superOnDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
        super.onDescriptorReadRequest(device, requestId, offset, descriptor);
    }
}
