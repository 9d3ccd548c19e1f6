/*
 * Leading frame bytes for DeviceConnection's reads: sound, which is sent twice with a sub-code,
 * motion, and the name.
 */
package unnamed;

/**
 * Frame codes: Configuration reads.
 */
public final class ConfigCode {
    public static final byte SOUND = 0x50;
    public static final byte MOTION = 0x51;
    public static final byte DEVICE_NAME = 0x52;
}
