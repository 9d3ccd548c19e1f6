/*
 * Maps each BluetoothGatt to the DeviceConnection created for it. The status handler inherited
 * from StatusNotifier is what every connection uses to report CONNECTED and DISCONNECTED.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

import de.selvilor.mystone.comm.CommunicationService;

import java.util.HashMap;

/**
 * Turns discovered GATTs that offer the device service into DeviceConnections and knows their
 * state.
 */
public class ConnectionController extends StatusNotifier {
    public final CommunicationService service;
    public final HashMap<BluetoothGatt, DeviceConnection> connections = new HashMap<>();

    public ConnectionController(CommunicationService service, Handler handler) {
        super(handler);
        this.service = service;
    }

    /**
     * Returns null for a GATT without the device service.
     */
    public GattDeviceCallback findDeviceCallback(BluetoothGatt gatt) {
        if (gatt.getService(GattUuids.SERVICE) == null) {
            return null;
        }
        // Each call builds a new connection and replaces any earlier entry for the same GATT;
        // building one already queues its notification enable.
        DeviceConnection connection = new DeviceConnection(new CommunicationInterfaceImpl(service), gatt, this);
        connections.put(gatt, connection);
        return connection;
    }

    public ConnectionState getConnectionState(BluetoothGatt gatt) {
        DeviceConnection connection = connections.get(gatt);
        // A GATT with no entry counts as DISCONNECTED.
        return connection == null ? ConnectionState.DISCONNECTED : connection.state;
    }
}
