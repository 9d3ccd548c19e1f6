/*
 * Base for the Robolectric app tests: each test gets a freshly prepared host and one
 * TreatmentDevice. Screens are launched through controllers that are remembered, and after the
 * test each of them is paused, stopped and destroyed in turn. Helpers open the treatment screen,
 * follow started intents and connect by tapping the first listed device.
 */
package de.selvilor.mystone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import de.selvilor.mystone.host.Host;
import de.selvilor.mystone.host.TreatmentDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the host with the device stand-in in range, launches screens as Android would and stops
 * them after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public Application app;
    public TreatmentDevice device;
    public final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startHost() {
        // TreatmentActivity keeps these in statics, which outlive a test, so they are cleared
        // before the host starts; otherwise a previous test's connection would carry over.
        TreatmentActivity.resumeRequested = false;
        TreatmentActivity.activeConnection = null;
        TreatmentActivity.deviceAddress = null;
        app = Host.prepare(true);
        device = new TreatmentDevice(app, "C0:FF:EE:00:00:01", "Stone01");
    }

    @After
    public void stopScreens() {
        // lets the debounced click listeners take clicks again
        Host.settle();
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
    }

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume, and the host then settles
        // the work it posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        Host.settle();
        return controller.get();
    }

    /** Launches the activity that the given one started last. */
    public <T extends Activity> T follow(Activity from, Class<T> type) {
        return launch(type, shadowOf(from).getNextStartedActivity());
    }

    public TreatmentActivity treatment() {
        return launch(TreatmentActivity.class, null);
    }

    /** The treatment screen, connected to the device by a tap in the device drawer. */
    public TreatmentActivity connected() {
        TreatmentActivity activity = treatment();
        device.advertise(device.advertisement());
        Host.settle();
        // Position 0 is the only row, because only this device has advertised.
        activity.mDeviceList.performItemClick(null, 0, 0);
        Host.settle();
        return activity;
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
