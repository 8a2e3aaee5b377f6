/*
 * Callbacks through which the player service reports Bluetooth messages and connection changes to
 * the player screen.
 */
package app.core;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

/**
 * Callbacks from the player service to the player screen.
 */
public interface PlayerCallbacks {
    void onBluetoothMessage(BluetoothDevice device, UUID characteristic, byte[] message, String webId);

    /**
     * The shown callers pass 0 when the link drops.
     */
    void onConnectionStateChanged(int state);
}
