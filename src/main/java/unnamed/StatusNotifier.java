/*
 * Turns BleEvents into Handler messages keyed by ordinal, so the receiving handler must map what
 * back using the same enum order; reordering BleEvent changes the meaning of every message.
 */
package unnamed;

import android.os.Handler;

/**
 * Sends BleEvents to a handler: what is the event's ordinal, obj the device or connection.
 */
public class StatusNotifier {
    public final Handler handler;

    public StatusNotifier(Handler handler) {
        this.handler = handler;
    }

    public void notifyStatus(BleEvent event) {
        handler.obtainMessage(event.ordinal()).sendToTarget();
    }

    public void notifyDeviceStatus(BleEvent event, Object device) {
        handler.obtainMessage(event.ordinal(), device).sendToTarget();
    }
}
