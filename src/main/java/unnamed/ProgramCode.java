/*
 * First-byte codes of the program frames; requests are answered under their own code, but an ERROR
 * frame arrives with no request to match it.
 */
package unnamed;

/**
 * Frame codes of the program group. ERROR frames come from the device unasked.
 */
public final class ProgramCode {
    public static final byte START = 0x30;
    public static final byte STOP = 0x31;
    public static final byte STEP_CONFIG = 0x32;
    public static final byte INFO = 0x33;
    public static final byte SHAKE_APPLICATION = 0x34;
    public static final byte ERROR = 0x3f;
}
