/*
 * A device event that carries only its connection and no data.
 */
package unnamed;

public class LoggingStartedEvent extends DeviceEvent {
    public LoggingStartedEvent(DeviceConnection connection) {
        super(connection);
    }
}
