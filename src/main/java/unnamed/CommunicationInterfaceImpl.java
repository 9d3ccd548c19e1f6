/*
 * Adapts CommunicationService to CommunicationInterface by forwarding every call with its
 * arguments unchanged and returning getConnectionState's answer as it is. ConnectionController
 * builds one for each DeviceConnection, so a connection reaches the service only through this
 * narrower interface.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import de.selvilor.mystone.comm.CommunicationService;

import java.util.UUID;

/**
 * Hands each call to the service, which queues it on its command thread.
 */
public class CommunicationInterfaceImpl implements CommunicationInterface {
    /**
     * Every adapter that ConnectionController creates shares this same service; the adapter itself
     * keeps no state.
     */
    public final CommunicationService service;

    public CommunicationInterfaceImpl(CommunicationService service) {
        this.service = service;
    }

    @Override
    public void startScan() {
        service.startScan();
    }

    @Override
    public void stopScan() {
        service.stopScan();
    }

    @Override
    public void connect(BluetoothDevice device) {
        service.connect(device);
    }

    @Override
    public void disconnect(BluetoothGatt gatt) {
        service.disconnect(gatt);
    }

    @Override
    public void connectionFailed(BluetoothGatt gatt) {
        service.connectionFailed(gatt);
    }

    @Override
    public ConnectionState getConnectionState(BluetoothGatt gatt) {
        return service.getConnectionState(gatt);
    }

    @Override
    public void writeCharacteristic(BluetoothGatt gatt, int index, GattValue value, UUID serviceUuid, UUID characteristicUuid) {
        service.writeCharacteristic(gatt, index, value, serviceUuid, characteristicUuid);
    }

    @Override
    public void enableNotifications(BluetoothGatt gatt, int index, boolean enable, UUID serviceUuid, UUID characteristicUuid) {
        service.enableNotifications(gatt, index, enable, serviceUuid, characteristicUuid);
    }
}
