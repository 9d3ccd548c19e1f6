/*
 * Scan control and connecting, used by TreatmentActivity, plus operations that each name a
 * BluetoothGatt, used by DeviceConnection with GattUuids service and characteristic ids.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.UUID;

/**
 * What activities and connections may ask of the communication service.
 */
public interface CommunicationInterface {
    void startScan();

    void stopScan();

    void connect(BluetoothDevice device);

    void disconnect(BluetoothGatt gatt);

    void connectionFailed(BluetoothGatt gatt);

    /**
     * ConnectionController answers this with DISCONNECTED for a GATT it does not know.
     */
    ConnectionState getConnectionState(BluetoothGatt gatt);

    void writeCharacteristic(BluetoothGatt gatt, int index, GattValue value, UUID serviceUuid, UUID characteristicUuid);

    void enableNotifications(BluetoothGatt gatt, int index, boolean enable, UUID serviceUuid, UUID characteristicUuid);
}
