/*
 * Handles a GattConnection's timeout and teardown steps, chosen by kind and run from its main
 * handler. Kind 0 reports a ping timeout to the UI, kind 1 closes the gatt after a disconnect
 * stalls, and kind 2 handles a connect timeout by forcing a disconnect and dropping the queue.
 * Kind 3 posts a connection warning. Kinds 4 and 5 settle states 12 and 13 to 0, and any other
 * kind moves state 9 to 6.
 */
package ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.bribero.ezbuzzer.HostActivity;
import com.bribero.ezbuzzer.services.HostService;

import app.listeners.ConnectionEventRunnable;

import app.core.HostServiceRef;

public final class GattDisconnectTask implements Runnable {
    public final int kind;
    public final GattConnection connection;

    public GattDisconnectTask(int kind, GattConnection gattConnection) {
        this.kind = kind;
        this.connection = gattConnection;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                GattConnection gattConnection = this.connection;
                if (gattConnection.state != 9) break;
                // State 9 is transient, and transitionTo keeps 6 because only 12 and 8 are
                // remapped.
                gattConnection.transitionTo(6);
                break;
            }
            case 5: {
                GattConnection gattConnection = this.connection;
                int state = gattConnection.state;
                if (state == 12 || state == 13) {
                    // transitionTo(0) yields 0 from both 12 and 13.
                    gattConnection.transitionTo(0);
                    break;
                }
                break;
            }
            case 4: {
                GattConnection gattConnection = this.connection;
                int state = gattConnection.state;
                if (state == 12 || state == 13) {
                    gattConnection.transitionTo(0);
                    break;
                }
                break;
            }
            case 3: {
                GattConnection gattConnection = this.connection;
                gattConnection.mainHandler.post(new GattTimeoutTask(5, gattConnection));
                break;
            }
            case 2: {
                GattConnection gattConnection = this.connection;
                // connectCount counts connect timeouts; the UI hears event 6 only for the first,
                // and only outside transient states.
                --gattConnection.serviceRetries;
                ++gattConnection.connectCount;
                if (!gattConnection.isTransient() && gattConnection.connectCount == 1) {
                    HostActivity hostActivity = (HostActivity) ((HostService) gattConnection.host).uiListener;
                    hostActivity.runOnUiThread(new ConnectionEventRunnable(hostActivity, 6, 0, gattConnection));
                }
                // Checking first keeps the short trace from filling with repeated "GT" tags.
                if (!gattConnection.trace.contains("GT")) {
                    gattConnection.appendTrace("GT");
                }
                // setState(7) also posts the disconnect step; clearOperations then drops
                // everything queued behind the stalled connect.
                gattConnection.setState(7);
                gattConnection.clearOperations();
                gattConnection.busy = false;
                break;
            }
            case 1: {
                GattConnection gattConnection = this.connection;
                gattConnection.appendTrace("DT");
                Log.i(GattConnection.logTag, "Disconnect Time out Runnable!");
                BluetoothGatt bluetoothGatt = gattConnection.gatt;
                if (bluetoothGatt != null) {
                    try {
                        // Closing releases the gatt; nulling the field makes later tasks treat the
                        // link as gone, and GattTimeoutTask kind 4 settles the state 500 ms later.
                        bluetoothGatt.close();
                    }
                    catch (SecurityException securityException) {
                        Log.i(GattConnection.logTag, securityException.toString());
                    }
                }
                gattConnection.gatt = null;
                gattConnection.mainHandler.postDelayed(new GattTimeoutTask(4, gattConnection), 500L);
                break;
            }
            case 0: {
                GattConnection gattConnection = this.connection;
                HostServiceRef hostServiceRef = gattConnection.host;
                // Without a host nobody is told of the ping timeout.
                if (hostServiceRef == null) break;
                HostActivity hostActivity = (HostActivity) ((HostService) hostServiceRef).uiListener;
                hostActivity.runOnUiThread(new ConnectionEventRunnable(hostActivity, 1, 0, gattConnection));
            }
        }
    }
}
