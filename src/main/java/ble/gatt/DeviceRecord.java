/*
 * Holds the details kept for one Bluetooth device: its device handle plus editable address, name,
 * alias, room, mode and flags, with getters that normalise missing text.
 */
package ble.gatt;

import android.bluetooth.BluetoothDevice;

public final class DeviceRecord {
    public final BluetoothDevice device;
    public String address;
    public String name;
    public int mode = 1;
    public boolean enabled = true;
    public boolean pairing;
    public String alias;
    public String room;

    public DeviceRecord(BluetoothDevice bluetoothDevice) {
        this.device = bluetoothDevice;
    }

    /**
     * Never returns null; a missing name comes back as an empty string.
     */
    public final String getName() {
        String string = this.name;
        if (string == null) {
            return "";
        }
        return string;
    }

    public final String getAddress() {
        String string = this.address;
        // Both null and empty addresses come back as null, so callers only need one check.
        if (string == null || string.equals("")) {
            return null;
        }
        return this.address;
    }
}
