/*
 * Event that carries only its device connection, handed to the DeviceEvent constructor.
 */
package unnamed;

public class ProgramStartedEvent extends DeviceEvent {
    public ProgramStartedEvent(DeviceConnection connection) {
        super(connection);
    }
}
