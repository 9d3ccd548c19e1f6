package de.selvilor.mystone.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import de.selvilor.mystone.SplashActivity;
import de.selvilor.mystone.TreatmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app under Robolectric as its host, from the launcher activity, with the
 * device stand-in in range, and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Application app = Host.prepare(true);
        TreatmentDevice device = new TreatmentDevice(app, "C0:FF:EE:00:00:01", "Stone01");

        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Host.show(splash.get());
        Host.pass(2000);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();

        ActivityController<TreatmentActivity> treatment = Robolectric.buildActivity(TreatmentActivity.class, next).setup();
        Host.settle();
        device.advertise(device.advertisement());
        Host.settle();
        treatment.get().findViewById(de.selvilor.mystone.R.id.device_slider);
        ((android.widget.SlidingDrawer) treatment.get().findViewById(de.selvilor.mystone.R.id.device_slider)).open();
        Host.settle();
        Host.show(treatment.get());
    }
}
