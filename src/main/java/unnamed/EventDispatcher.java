/*
 * Wraps one static Otto Bus; ThreadEnforcer.ANY lifts Otto's main-thread check, which is why
 * subscribers such as TreatmentActivity.onProgramStarted switch to the UI thread themselves.
 */
package unnamed;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's one event bus. Events may be posted from any thread; subscribers run on the poster's
 * thread.
 */
public final class EventDispatcher {
    public static final Bus bus = new Bus(ThreadEnforcer.ANY);

    public static void register(Object subscriber) {
        bus.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    public static void post(Object event) {
        bus.post(event);
    }
}
