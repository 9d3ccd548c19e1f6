/*
 * Bus event that pairs a connection with a version string.
 */
package unnamed;

public class FirmwareVersionEvent extends DeviceEvent {
    public final String version;

    public FirmwareVersionEvent(DeviceConnection connection, String version) {
        super(connection);
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
