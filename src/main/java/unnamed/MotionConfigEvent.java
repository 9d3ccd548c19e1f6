/*
 * An event that holds one shake intensity reported by the device, together with the connection it
 * arrived on.
 */
package unnamed;

public class MotionConfigEvent extends DeviceEvent {
    public final int shakeIntensity;

    public MotionConfigEvent(DeviceConnection connection, int shakeIntensity) {
        super(connection);
        this.shakeIntensity = shakeIntensity;
    }

    public int getShakeIntensity() {
        return shakeIntensity;
    }
}
