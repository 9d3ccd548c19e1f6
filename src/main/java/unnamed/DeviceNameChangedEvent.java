/*
 * Bus event that carries only its connection, with no value.
 */
package unnamed;

public class DeviceNameChangedEvent extends DeviceEvent {
    public DeviceNameChangedEvent(DeviceConnection connection) {
        super(connection);
    }
}
