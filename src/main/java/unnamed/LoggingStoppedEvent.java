/*
 * A device event with no payload beyond the connection it came from.
 */
package unnamed;

public class LoggingStoppedEvent extends DeviceEvent {
    public LoggingStoppedEvent(DeviceConnection connection) {
        super(connection);
    }
}
