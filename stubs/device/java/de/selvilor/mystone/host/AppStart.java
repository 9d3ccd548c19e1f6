/*
 * Drives the app once from start to end with Host's time and a TreatmentDevice in range, printing
 * each screen's texts. follow builds whichever activity was last started, so it must be called
 * right after that start.
 */
package de.selvilor.mystone.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import de.selvilor.mystone.R;
import de.selvilor.mystone.SettingsActivity;
import de.selvilor.mystone.SplashActivity;
import de.selvilor.mystone.TreatmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric as its host, from the launcher activity, with the
 * device stand-in in range. It does what a user would (wait for the splash, open the device
 * drawer, tap the device, choose a program, start and stop it, open the settings) and prints
 * each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        Application app = Host.prepare(true);
        TreatmentDevice device = new TreatmentDevice(app, "C0:FF:EE:00:00:01", "Stone01");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.show(splash);
        Host.pass(2000);
        TreatmentActivity treatment = follow(splash, TreatmentActivity.class);

        device.advertise(device.advertisement());
        ((SlidingDrawer) treatment.findViewById(R.id.device_slider)).open();
        Host.settle();
        Host.show(treatment);

        tapItem(treatment, R.id.device_list, 0);
        Host.show(treatment);

        ((SlidingDrawer) treatment.findViewById(R.id.device_slider)).close();
        ((SlidingDrawer) treatment.findViewById(R.id.program_slider)).open();
        Host.settle();
        tapItem(treatment, R.id.program_list, 0);
        ((SlidingDrawer) treatment.findViewById(R.id.program_slider)).close();
        treatment.findViewById(R.id.circle).performClick();
        Host.pass(3000);
        Host.show(treatment);
        treatment.findViewById(R.id.circle).performClick();
        Host.pass(1500);
        Host.show(treatment);

        treatment.findViewById(R.id.button_settings).performClick();
        Activity settings = follow(treatment, SettingsActivity.class);
        Host.pass(500);
        Host.show(settings);

        System.out.println("== second launch goes to: "
                + shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity().getComponent().getShortClassName());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== last message: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Starts the activity that the given one asked for, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        T activity = Robolectric.buildActivity(type, next).setup().get();
        Host.settle();
        return activity;
    }

    public static void tapItem(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        list.performItemClick(list.getChildAt(position), position, position);
        Host.settle();
    }
}
