/*
 * Bus event that carries only its connection, with no value.
 */
package unnamed;

public class ApplicationInfoWriteReadEvent extends DeviceEvent {
    public ApplicationInfoWriteReadEvent(DeviceConnection connection) {
        super(connection);
    }
}
