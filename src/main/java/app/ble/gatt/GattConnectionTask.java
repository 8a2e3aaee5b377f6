/*
 * Handles host connection state changes on the service's handler for type 0, and hands any other
 * type to PlayerGattCallback.handleDescriptorRead. A successful connect passes the player to
 * HostService.onGattConnected; if the device is not registered, a player still waiting in state 1
 * or 10 is adopted instead. A disconnect closes the BluetoothGatt, records the status, cancels
 * pending callbacks and queued operations, and picks a recovery from the player's state. Most
 * states move to 12 and post a delayed retry or cleanup task. A mode-1 player in state 4 goes to 9
 * with pinging re-enabled, and a transient player reconnects at once or after a delay.
 */
package app.ble.gatt;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.services.HostService;

import app.core.AnalyticsLogger;
import app.fonts.ActionRunnable;
import app.listeners.ConnectionEventRunnable;
import ble.gatt.GattConnection;
import ble.gatt.GattDisconnectTask;
import ble.gatt.GattEventTask;
import ble.gatt.GattTimeoutTask;
import tasks.DelayedRetryRunnable;

import java.util.concurrent.ConcurrentHashMap;

public final class GattConnectionTask implements Runnable {
    public final int type;
    public final Object listener;
    public final BluetoothDevice bluetoothDevice;
    public final int newState;
    public final int status;
    public final Object gatt;

    /**
     * What newState, status and gatt mean depends on type. For 0 they are a connection state, a
     * GATT status and a BluetoothGatt. For any other type they go to
     * PlayerGattCallback.handleDescriptorRead, with gatt cast to a descriptor.
     */
    public GattConnectionTask(Object listener, BluetoothDevice bluetoothDevice, int newState, int status,
                              Object gatt, int type) {
        this.type = type;
        this.listener = listener;
        this.bluetoothDevice = bluetoothDevice;
        this.newState = newState;
        this.status = status;
        this.gatt = gatt;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                HostGattCallback callback = (HostGattCallback) listener;
                BluetoothGatt gatt = (BluetoothGatt) this.gatt;
                // The lookup uses the device from the callback; null means no player is registered
                // under that device.
                GattConnection player = callback.service.players.get(bluetoothDevice);
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    // A player already in state 2 or 3 ignores this connect event.
                    if (player != null && (player.state == 2 || player.state == 3)) {
                        return;
                    }
                    if (player != null) {
                        Log.i("HostService", "Gatt Connected! Status: " + status + ". NewState: " + newState);
                        callback.service.onGattConnected(player, gatt);
                    } else {
                        AnalyticsLogger.logError("PlMiss1");
                        if (callback.service.players == null) {
                            return;
                        }
                        GattConnection waitingPlayer = null;
                        // Falls back to any player waiting in state 1 or 10; if several wait, the
                        // last one the map's iteration yields is taken.
                        for (GattConnection gattConnection : callback.service.players.values()) {
                            if ((gattConnection.state == 1 || gattConnection.state == 10)) {
                                waitingPlayer = gattConnection;
                            }
                        }
                        if (waitingPlayer == null) {
                            return;
                        }
                        if (waitingPlayer.state != 2 && waitingPlayer.state != 3) {
                            // The waiting player is rebound to this device and stored again
                            // through putPlayer before setup continues with it.
                            waitingPlayer.bluetoothDevice = gatt.getDevice();
                            callback.service.putPlayer(waitingPlayer);
                            AnalyticsLogger.logError("PlFound1");
                            callback.service.onGattConnected(waitingPlayer, gatt);
                        } else {
                            return;
                        }
                    }
                }
                // If a disconnect then arrives, state 5 selects the GattTimeoutTask path after
                // 4000 ms.
                if (newState == BluetoothProfile.STATE_CONNECTED && status != BluetoothGatt.GATT_SUCCESS) {
                    if (player != null) {
                        player.setState(5);
                        player.cancelPendingCallbacks();
                        player.appendTrace("GE");
                    }
                    AnalyticsLogger.logInfo("GattErr" + status, null);
                }
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    try {
                        // The BluetoothGatt is closed on every disconnect, even for an unknown
                        // player; a missing permission is only logged.
                        gatt.close();
                    } catch (SecurityException securityException) {
                        AnalyticsLogger.logError("SecurityH1");
                    }
                    String playerState = player != null ? String.valueOf(player.state) : "Unknown";
                    String connectionStep = player != null ?
                            String.valueOf(player.gattStep) : "Unknown";
                    Log.i("HostService", "Gatt Disconnected: " + bluetoothDevice.getAddress() + " Status: " + status + " Player Status: " + playerState + " Connection Step: " + connectionStep);
                    // Status 128 also stops the setup timeout and reports UI event 7, and player
                    // may be null here.
                    if (status == 128) {
                        if (player != null) {
                            player.mainHandler.removeCallbacks(player.timeoutTask);
                            player.timeoutTask = null;
                        }
                        Activity activity = (HostActivity) callback.service.uiListener;
                        activity.runOnUiThread(new ConnectionEventRunnable(activity, 7, 0, player));
                    }
                    if (player != null) {
                        // The disconnect timeout is cancelled and the closed gatt is detached
                        // before recovery starts.
                        player.mainHandler.removeCallbacks(player.disconnectTimeoutTask);
                        player.attachGatt(null);
                        String statuses = player.disconnectStatuses;
                        if (statuses == null) {
                            statuses = "";
                        }
                        // Statuses build up across disconnects as a semicolon-terminated list. For
                        // example, null or "" followed by status 8 gives "8;", and a later 19
                        // gives "8;19;". CharacteristicWriteTask clears the list when setup
                        // reaches state 4.
                        player.disconnectStatuses = statuses + status + ";";
                        player.cancelPendingCallbacks();
                        player.clearOperations();
                        // Recovery is chosen from the state before this disconnect. The branches
                        // are tested in order, so the transient and state-12 branches are reached
                        // only for states other than 5, 7, 8, 1, 2, 0 and 4.
                        int i = player.state;
                        if (i == 5) {
                            player.transitionTo(12);
                            callback.service.handler.postDelayed(new GattTimeoutTask(6, player),
                                    4000);
                        } else if (i == 7) {
                            Log.i("HostService", "Connection timed out!! Loser!");
                            player.transitionTo(12);
                            callback.service.handler.postDelayed(new GattDisconnectTask(4, player),
                                    500);
                        } else if (i == 8) {
                            player.transitionTo(12);
                            callback.service.handler.postDelayed(new GattTimeoutTask(7, player),
                                    2000);
                        } else if (i == 1) {
                            // The trace tag "CE" is added only once. The retry waits 3000 ms while
                            // serviceRetries is under 5; for example, 4 retries give 3000 ms and 5
                            // give 4000 ms.
                            player.transitionTo(12);
                            if (!player.trace.contains("CE")) {
                                player.appendTrace("CE");
                            }
                            callback.service.handler.postDelayed(new GattEventTask(4, player),
                                    player.serviceRetries < 5 ? 3000 : 4000);
                        } else if (i == 2 || i == 0) {
                            player.transitionTo(12);
                            callback.service.handler.postDelayed(new GattDisconnectTask(5, player),
                                    2000);
                        } else if (i == 4 &&
                                player.mode == 1) {
                            Log.i("HostService", "Player disconnected unexpectedly!");
                            player.appendTrace("UD");
                            // A mode-1 player in state 4 is kept rather than dropped. It goes to
                            // state 9 with gattStep 6 and pinging re-enabled, and the log task and
                            // an ActionRunnable are posted 500 ms later.
                            player.transitionTo(9);
                            player.gattStep = 6;
                            callback.service.handler.postDelayed(player.logTask, 500);
                            player.setPingEnabled(true);
                            callback.service.handler.postDelayed(new ActionRunnable(6, callback, player), 500);
                        } else if (i == 4 &&
                                player.mode != 1) {
                            player.transitionTo(12);
                            callback.service.handler.postDelayed(new androidx.fragment.app.DeviceTask(8, callback, bluetoothDevice),
                                    500);
                        } else if (player.isTransient()) {
                            player.transitionTo(9);
                            int retries = player.serviceRetries;
                            // With fewer than 2 service retries the player reconnects at once,
                            // first switching to pendingDevice if one is set and then clearing it.
                            if (retries < 2) {
                                HostService service = callback.service;
                                BluetoothDevice pendingDevice = player.pendingDevice;
                                if (pendingDevice != null) {
                                    player.bluetoothDevice = pendingDevice;
                                    player.pendingDevice = null;
                                }
                                service.connectPlayer(player.bluetoothDevice, player);
                            } else {
                                // Retries 2 and 3 wait 500 ms before GattDisconnectTask, and 4 or
                                // more wait 3000 ms.
                                callback.service.handler.postDelayed(new GattDisconnectTask(6, player),
                                        retries < 4 ? 500 : 3000);
                            }
                        } else if (player.state == 12) {
                            // State 12 is not changed here. If the service is in state 3 and no
                            // player is connected, the players map is replaced by an empty one and
                            // a DelayedRetryRunnable is posted. If any player is still connected,
                            // the method returns early.
                            if (callback.service.state == 3) {
                                player.updateMode(false);
                                if (callback.service.countConnected() > 0) {
                                    return;
                                }
                                callback.service.players = new ConcurrentHashMap();
                                callback.service.handler.postDelayed(new DelayedRetryRunnable(callback, 9), 200);
                            } else {
                                callback.service.handler.postDelayed(new GattEventTask(5, player), 4000);
                            }
                        } else {
                            player.transitionTo(12);
                            callback.service.handler.postDelayed(new GattEventTask(3, player), 500);
                            AnalyticsLogger.logError("DisUnk" + player.state);
                        }
                        // Every branch ends here except the early return above, which calls
                        // updateMode(false) itself first.
                        player.updateMode(false);
                    }
                }
                return;
            }
            default:
                PlayerGattCallback.handleDescriptorRead((PlayerGattCallback) listener, bluetoothDevice, newState,
                        status, (BluetoothGattDescriptor) gatt);
                return;
        }
    }
}
