/*
 * First-byte codes for reading the serial number and the firmware version.
 */
package unnamed;

/**
 * Frame codes: System information requests.
 */
public final class SystemInfoCode {
    public static final byte SERIAL_NUMBER = 0x20;
    public static final byte FIRMWARE_VERSION = 0x21;
}
