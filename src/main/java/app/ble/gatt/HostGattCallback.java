/*
 * Receives the host's BluetoothGatt callbacks, which Android delivers on a binder thread, and
 * posts each one as a task to service.handler so they are handled in order on that handler's
 * thread. Read, write and change callbacks first copy the characteristic with its own value array.
 * This way, later updates to the shared characteristic object do not alter what the task sees.
 * Connection changes, reads and writes each go to a task class in this package.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import androidx.fragment.app.LinkStepTask;

import com.bribero.ezbuzzer.services.HostService;

import app.listeners.ConnectionEventRunnable;

public final class HostGattCallback extends BluetoothGattCallback {
    /**
     * The service whose handler runs every posted task and whose players map the tasks consult.
     */
    public final HostService service;

    public HostGattCallback(HostService service) {
        this.service = service;
    }

    @Override public final void onConnectionStateChange(
            BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        BluetoothDevice bluetoothDevice = gatt.getDevice();
        // Events without a device are dropped, since the connection task looks players up by
        // device.
        if (bluetoothDevice == null) return;
        service.handler.post(new GattConnectionTask(this, bluetoothDevice,
                newState, status, gatt, 0));
    }

    @Override public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        // The MTU result is posted with only the gatt; mtu and status are not passed on.
        service.handler.post(new LinkStepTask(6, this, gatt));
    }

    @Override public final void onCharacteristicWrite(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The copy keeps the UUID, properties and permissions and gets its own value array;
        // descriptors and the parent service are not carried over.
        BluetoothGattCharacteristic characteristicCopy = new BluetoothGattCharacteristic(characteristic.getUuid(),
                characteristic.getProperties(), characteristic.getPermissions());
        if (characteristic.getValue() != null) {
            byte[] value = new byte[characteristic.getValue().length];
            System.arraycopy(characteristic.getValue(), 0, value, 0, characteristic.getValue().length);
            characteristicCopy.setValue(value);
        }
        super.onCharacteristicWrite(gatt, characteristic, status);
        service.handler.post(new CharacteristicWriteTask(this, gatt, status,
                characteristicCopy, 0));
    }

    @Override public final void onCharacteristicChanged(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BluetoothGattCharacteristic characteristicCopy = new BluetoothGattCharacteristic(characteristic.getUuid(),
                characteristic.getProperties(), characteristic.getPermissions());
        if (characteristic.getValue() != null) {
            byte[] value = new byte[characteristic.getValue().length];
            System.arraycopy(characteristic.getValue(), 0, value, 0, characteristic.getValue().length);
            characteristicCopy.setValue(value);
        }
        super.onCharacteristicChanged(gatt, characteristic);
        // Notifications carry no status, so only the gatt and the copy are passed on.
        service.handler.post(new androidx.emoji2.text.BluetoothLinkTask(5, this, gatt, characteristicCopy));
    }

    @Override public final void onDescriptorWrite(
            BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Descriptor writes reuse ConnectionEventRunnable with event type 3, passing the status
        // first.
        service.handler.post(new ConnectionEventRunnable(this, status, 3, gatt));
    }

    /**
     * Service changes are ignored, and the base method is not called.
     */
    @Override public final void onServiceChanged(BluetoothGatt gatt) {
    }

    @Override public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // 1 selects the event type.
        service.handler.post(new ConnectionEventRunnable(this, status, 1, gatt));
    }

    @Override public final void onCharacteristicRead(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        BluetoothGattCharacteristic characteristicCopy = new BluetoothGattCharacteristic(characteristic.getUuid(),
                characteristic.getProperties(), characteristic.getPermissions());
        if (characteristic.getValue() != null) {
            byte[] value = new byte[characteristic.getValue().length];
            System.arraycopy(characteristic.getValue(), 0, value, 0, characteristic.getValue().length);
            characteristicCopy.setValue(value);
        }
        super.onCharacteristicRead(gatt, characteristic, status);
        service.handler.post(new CharacteristicReadTask(this, gatt, status,
                characteristicCopy));
    }
}
