/*
 * Bus event that pairs a connection with a name string.
 */
package unnamed;

public class DeviceNameEvent extends DeviceEvent {
    public final String name;

    public DeviceNameEvent(DeviceConnection connection, String name) {
        super(connection);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
