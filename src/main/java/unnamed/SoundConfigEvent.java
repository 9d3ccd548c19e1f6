/*
 * Reports one sound config read from the device; configType is the raw type byte, and the
 * constructor never checks that it is FIRST or SECOND.
 */
package unnamed;

/**
 * One sound config of the device: its type (Protocol.Codes.Sound.FIRST or SECOND) and whether it
 * is on.
 */
public class SoundConfigEvent extends DeviceEvent {
    public final byte configType;
    public final boolean enabled;

    public SoundConfigEvent(byte configType, DeviceConnection connection, boolean enabled) {
        super(connection);
        this.configType = configType;
        this.enabled = enabled;
    }

    public byte getConfigType() {
        return configType;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
