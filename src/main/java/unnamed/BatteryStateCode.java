/*
 * Leading frame bytes that readBatteryState sends, STATE first and then CAPACITY.
 */
package unnamed;

/**
 * Frame codes: Battery requests and answers.
 */
public final class BatteryStateCode {
    public static final byte STATE = 0x10;
    public static final byte CAPACITY = 0x11;
}
