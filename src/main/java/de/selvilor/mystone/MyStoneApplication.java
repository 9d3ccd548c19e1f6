/*
 * Application start-up: plants a logcat tree in Logger, then initialises the Tracker, DataManager
 * and BluetoothHelper singletons with the application before any activity reads them.
 */
package de.selvilor.mystone;

import android.app.Application;
import android.util.Log;

import unnamed.BluetoothHelper;
import unnamed.DataManager;
import unnamed.Logger;
import unnamed.Tracker;

public class MyStoneApplication extends Application {

    @Override public void onCreate() {
        super.onCreate();

        Logger.plant(new LogcatTree());
        Tracker.getInstance().init(this);
        DataManager.getInstance().init(this);
        BluetoothHelper.getInstance().init(this);
    }

    public class LogcatTree extends Logger.Tree {
        @Override
        public void log(int priority, String tag, String message, Throwable t) {
            // Only priorities above WARN, that is ERROR and ASSERT, reach logcat, and all are
            // written at debug level.
            if (priority > Log.WARN) {
                Log.d(tag, message, t);
            }
        }
    }

}
