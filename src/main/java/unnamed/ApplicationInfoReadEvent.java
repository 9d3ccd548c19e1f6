/*
 * Bus event that pairs a connection with the ProgramInfo it carries.
 */
package unnamed;

public class ApplicationInfoReadEvent extends DeviceEvent {
    public final ProgramInfo info;

    public ApplicationInfoReadEvent(DeviceConnection connection, ProgramInfo info) {
        super(connection);
        this.info = info;
    }

    public ProgramInfo getInfo() {
        return info;
    }
}
