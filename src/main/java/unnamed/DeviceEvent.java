/*
 * Holds the connection an event belongs to, so that subscribers can drop events from connections
 * other than their active one.
 */
package unnamed;

/**
 * Base of the bus events that a device connection's answers produce.
 */
public class DeviceEvent {
    public final DeviceConnection connection;

    public DeviceEvent(DeviceConnection connection) {
        this.connection = connection;
    }

    public DeviceConnection getConnection() {
        return connection;
    }
}
