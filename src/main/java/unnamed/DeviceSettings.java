/*
 * A mutable set of device settings that DeviceConnection.writeConfig turns into frames; the
 * setters enforce the ranges that the frame building relies on. The copy constructor gives an
 * independent copy, because every field is a primitive or an immutable String.
 */
package unnamed;

import com.google.common.base.CharMatcher;

/**
 * The device's settings as the settings screen edits them. Intensity runs from 1 to 3; program 0
 * means no shake program.
 */
public class DeviceSettings {
    public static final int MAX_NAME_LENGTH = 11;
    public boolean soundConfigA = true;
    public boolean soundConfigB = true;
    public String deviceName = "";
    public int shakeIntensity = 1;
    public int program = 0;

    public DeviceSettings() {
    }

    public DeviceSettings(DeviceSettings source) {
        soundConfigA = source.soundConfigA;
        soundConfigB = source.soundConfigB;
        deviceName = source.deviceName;
        shakeIntensity = source.shakeIntensity;
        program = source.program;
    }

    public boolean isSoundConfigA() {
        return soundConfigA;
    }

    public void setSoundConfigA(boolean enabled) {
        soundConfigA = enabled;
    }

    public boolean isSoundConfigB() {
        return soundConfigB;
    }

    public void setSoundConfigB(boolean enabled) {
        soundConfigB = enabled;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Takes names of 1 to 11 ASCII characters. Any other name is refused and the old one kept.
     */
    public boolean setDeviceName(String name) {
        // A 12-character name or one with a non-ASCII character returns false; a name that passes
        // fits the ASCII encoding that writeConfig uses.
        if (name == null || name.isEmpty() || name.length() > MAX_NAME_LENGTH || !CharMatcher.ascii().matchesAllOf(name)) {
            return false;
        }
        deviceName = name;
        return true;
    }

    public int getShakeIntensity() {
        return shakeIntensity;
    }

    public void setShakeIntensity(int intensity) {
        // Clamps into 1..3, so 0 becomes 1 and 5 becomes 3, which keeps writeConfig's index
        // intensity - 1 inside its three motion patterns.
        shakeIntensity = Math.max(1, Math.min(3, intensity));
    }

    public int getProgram() {
        return program;
    }

    public void setProgram(int program) {
        // Any int is stored as it is given, without a range check.
        this.program = program;
    }

    @Override
    public String toString() {
        return "sound " + soundConfigA + "/" + soundConfigB + " name " + deviceName + " intensity " + shakeIntensity + " program " + program;
    }
}
