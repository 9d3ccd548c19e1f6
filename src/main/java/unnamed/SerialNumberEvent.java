/*
 * Carries the device's serial number as a string, together with its connection.
 */
package unnamed;

public class SerialNumberEvent extends DeviceEvent {
    public final String serial;

    public SerialNumberEvent(DeviceConnection connection, String serial) {
        super(connection);
        this.serial = serial;
    }

    public String getSerial() {
        return serial;
    }
}
