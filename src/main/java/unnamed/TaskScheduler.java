/*
 * Starts one HandlerThread lazily on the first schedule call; synchronization keeps concurrent
 * first calls from creating two threads, and all tasks queue on that one looper.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs tasks after a delay on one background thread.
 */
public final class TaskScheduler {
    public static Handler handler;

    public static synchronized void schedule(Runnable task, long millis) {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("TaskScheduler");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        handler.postDelayed(task, millis);
    }
}
