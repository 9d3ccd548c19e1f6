/*
 * Keeps one shared instance whose calls only write log lines through Logger.
 */
package unnamed;

import android.content.Context;

/**
 * STAND-IN for the analytics service, which is not rebuilt here: it only logs each tracked event.
 */
public final class Tracker {
    public static final Tracker INSTANCE = new Tracker();

    public static Tracker getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Logger.d("tracker started for %1$s", context.getPackageName());
    }

    public void trackEvent(int event) {
        Logger.info("track event %1$s", event);
    }
}
