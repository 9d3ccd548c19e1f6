/*
 * Pairs each start with a stop, so an activity is registered on EventDispatcher's bus only between
 * the two calls.
 */
package unnamed;

import android.app.Activity;

/**
 * Keeps started activities registered on the event bus, so their @Subscribe methods receive
 * events while they are visible.
 */
public final class ActivityWatcher {
    public static void activityStarted(Activity activity) {
        EventDispatcher.register(activity);
    }

    public static void activityStopped(Activity activity) {
        EventDispatcher.unregister(activity);
    }
}
