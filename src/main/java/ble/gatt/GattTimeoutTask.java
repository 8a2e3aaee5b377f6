/*
 * Runs a GattConnection's delayed connection steps, chosen by kind, from the main handler. Kind 1
 * abandons a reconnect to the pending device, disconnects and hands over to PlayerLinkTask on the
 * host's handler. Kind 2 is the per-operation timeout and forwards to GattEventTask kind 2. Kind 3
 * is the disconnect step every setState call posts, and kind 4 settles the state after the gatt is
 * closed. Kind 5 warns the UI, and kind 6 and any other kind settle states 12 and 13 to 0.
 */
package ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.services.HostService;

import app.listeners.ConnectionEventRunnable;

import app.core.AnalyticsLogger;

import app.core.HostServiceRef;

public final class GattTimeoutTask implements Runnable {
    public final int kind;
    public final GattConnection connection;

    public GattTimeoutTask(int kind, GattConnection gattConnection) {
        this.kind = kind;
        this.connection = gattConnection;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                GattConnection gattConnection = this.connection;
                AnalyticsLogger.logConnectionEvent(0, gattConnection, null);
                break;
            }
            case 1: {
                GattConnection gattConnection = this.connection;
                Log.i("HostService", "Reconnect by MAC timed out; trying normal way!");
                HostServiceRef hostServiceRef = gattConnection.host;
                // Without a host the reconnect is not abandoned and nothing changes.
                if (hostServiceRef == null) break;
                HostService hostService = (HostService) hostServiceRef;
                // Clearing pendingDevice stops matchesDevice from matching the reconnect target;
                // cancelPendingCallbacks drops the connect timeout and this reconnect task.
                gattConnection.pendingDevice = null;
                gattConnection.cancelPendingCallbacks();
                gattConnection.appendTrace("RF");
                BluetoothGatt bluetoothGatt = gattConnection.gatt;
                if (bluetoothGatt != null) {
                    try {
                        bluetoothGatt.disconnect();
                    }
                    catch (SecurityException securityException) {
                        Log.i("HostService", "Could not disconnect GATT!");
                    }
                }
                // The old gatt reference is handed over after the disconnect call, on the host's
                // handler rather than the connection's.
                hostService.handler.postDelayed(new androidx.fragment.app.PlayerLinkTask(1, hostService, gattConnection, bluetoothGatt), 25L);
                break;
            }
            case 2: {
                GattConnection gattConnection = this.connection;
                // Posting rather than calling runs the timeout handling as its own main-looper
                // step.
                gattConnection.mainHandler.post(new GattEventTask(2, gattConnection));
                break;
            }
            case 3: {
                GattConnection gattConnection = this.connection;
                BluetoothGatt bluetoothGatt = gattConnection.gatt;
                if (bluetoothGatt == null) break;
                try {
                    bluetoothGatt.disconnect();
                }
                catch (SecurityException securityException) {
                    Log.i(GattConnection.logTag, securityException.toString());
                }
                // GattDisconnectTask kind 1 closes the gatt 100 ms later whether or not the
                // disconnect completes.
                gattConnection.mainHandler.postDelayed(gattConnection.disconnectTimeoutTask, 100L);
                break;
            }
            case 4: {
                GattConnection gattConnection = this.connection;
                // Only states 7, 8 and 9 are settled; states set meanwhile by other steps are left
                // alone.
                if (gattConnection.state != 8 && gattConnection.state != 9 && gattConnection.state != 7) break;
                // Of 7, 8 and 9 only 9 is transient, so 9 becomes 6 and 7 or 8 become 0.
                gattConnection.state = gattConnection.isTransient() ? 6 : 0;
                Log.i(GattConnection.logTag, "Disconnect Time out Runnable done!!");
                break;
            }
            case 5: {
                GattConnection gattConnection = this.connection;
                Log.i("HostService", "Connection Warning!");
                // No warning is raised while the connection is in a transient state.
                if (gattConnection.isTransient()) break;
                // Without a host or a screen attached there is nobody to warn, as in kind 1.
                if (gattConnection.host == null || ((HostService) gattConnection.host).uiListener == null) break;
                HostActivity hostActivity = (HostActivity) ((HostService) gattConnection.host).uiListener;
                hostActivity.runOnUiThread(new ConnectionEventRunnable(hostActivity, 5, 0, gattConnection));
                break;
            }
            case 6: {
                GattConnection gattConnection = this.connection;
                int state = gattConnection.state;
                // Both 12 and 13 settle to 0 through transitionTo.
                if (state == 12 || state == 13) {
                    gattConnection.transitionTo(0);
                    break;
                }
                break;
            }
            default: {
                GattConnection gattConnection = this.connection;
                int state = gattConnection.state;
                if (state == 12 || state == 13) {
                    gattConnection.transitionTo(0);
                    break;
                }
            }
        }
    }
}
