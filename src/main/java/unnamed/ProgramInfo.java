/*
 * Immutable holder of the device's program state, kept as raw signed Java values.
 */
package unnamed;

/**
 * The device's program state: the running application (0 for none), its step, the remaining
 * seconds and the shake application chosen in the settings.
 */
public class ProgramInfo {
    public final byte applicationId;
    public final byte stepCount;
    /**
     * Seconds are held as a signed short, so values above 32767 read as negative; the bytes 0x01,
     * 0x2c give 300.
     */
    public final short remainingRuntime;
    public final byte shakeApplicationId;

    public ProgramInfo(byte applicationId, byte stepCount, short remainingRuntime, byte shakeApplicationId) {
        this.applicationId = applicationId;
        this.stepCount = stepCount;
        this.remainingRuntime = remainingRuntime;
        this.shakeApplicationId = shakeApplicationId;
    }

    /**
     * Returns shakeApplicationId, not applicationId, sign-extended to int, so the byte 0x80 gives
     * -128.
     */
    public int getProgram() {
        return shakeApplicationId;
    }
}
