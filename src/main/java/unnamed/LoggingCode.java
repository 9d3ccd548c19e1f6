/*
 * Each value goes in the first byte of a frame, and the answer repeats it, which is how the
 * answer's handler is picked.
 */
package unnamed;

/**
 * Frame codes of the write requests, answered with their acknowledgements: START writes a sound
 * config, STOP the motion config, DEVICE_NAME the name.
 */
public final class LoggingCode {
    public static final byte START = 0x40;
    public static final byte STOP = 0x41;
    public static final byte DEVICE_NAME = 0x42;
}
