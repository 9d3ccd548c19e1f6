/*
 * Wraps a byte array so that one value can be set on either a characteristic or a descriptor
 * before a write; each apply method returns whatever the platform setValue call returns.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * A value to write to a characteristic or descriptor.
 */
public class GattValue {
    public final byte[] value;

    public GattValue(byte[] value) {
        this.value = value;
    }

    public boolean applyToCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic.setValue(value);
    }

    public boolean applyToDescriptor(BluetoothGattDescriptor descriptor) {
        return descriptor.setValue(value);
    }
}
