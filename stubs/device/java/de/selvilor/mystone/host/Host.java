/*
 * prepare must run before any activity is built. settle idles the service, TaskScheduler and main
 * loopers for ten rounds, so work they post to one another gets to run. pass advances only the
 * main looper's clock, in 100 ms steps.
 */
package de.selvilor.mystone.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.selvilor.mystone.comm.CommunicationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unnamed.TaskScheduler;

/**
 * The host's part that Android itself plays for the app under Robolectric: Bluetooth LE present
 * and switched on, permissions, the real CommunicationService bound on bindService, and the
 * passing of time on the app's threads.
 */
public final class Host {
    public static ServiceController<CommunicationService> service;

    public static Application prepare(boolean grantLocation) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        if (grantLocation) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        service = Robolectric.buildService(CommunicationService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CommunicationService.class),
                service.get().onBind(null));
        return app;
    }

    /** Lets every queued message of the app's threads run, without moving the clock. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            if (service != null && service.get().looper != null && !service.get().unbound) {
                shadowOf(service.get().looper).idle();
            }
            if (TaskScheduler.handler != null) {
                shadowOf(TaskScheduler.handler.getLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Moves the clock on in steps of at most 100 ms, settling after each. */
    public static void pass(long millis) {
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - done)));
            settle();
        }
    }

    /** The texts of the shown text views, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    public static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts(activity));
    }
}
