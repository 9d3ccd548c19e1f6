/*
 * Collects one device's GATT events behind empty default methods, so a subclass overrides only the
 * events it needs and the rest are ignored without stubs.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * GATT events of one device, handed on by BleGattManager. Every method does nothing by default.
 */
public abstract class GattDeviceCallback {
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
    }

    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onConnectionStateChange(int status, int newState) {
    }

    public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
    }

    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
    }

    public void onReadRemoteRssi(int rssi, int status) {
    }

    public void onReliableWriteCompleted(int status) {
    }

    /**
     * Unlike the other hooks, a failure carries a slot number and a message instead of a GATT
     * status, so it names no characteristic or descriptor.
     */
    public void onRequestFailed(int slot, String message) {
    }
}
