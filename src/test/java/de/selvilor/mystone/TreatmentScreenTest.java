/*
 * Robolectric tests of the app's screens. They are built on the app, launch, treatment, connected,
 * toast and device helpers of AppTestBase, and on Host for the passing of time. Each test drives
 * an activity as a user would and checks what it shows, what it starts or returns, and which
 * frames the simulated device received. Whether scanning has begun is read from the scan callbacks
 * registered with the shadow adapter. Permission answers are fed back by hand, because the shadow
 * shows no system dialog.
 */
package de.selvilor.mystone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.selvilor.mystone.host.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.Logger;
import unnamed.ProgramCode;
import unnamed.Protocol;

/**
 * The splash, the permission flow, choosing a program and the treatment.
 */
public class TreatmentScreenTest extends AppTestBase {

    /**
     * An empty set means the activity has not started an LE scan, and advertisements reach only
     * the callbacks in this set.
     */
    public Set<BluetoothAdapter.LeScanCallback> scans() {
        return shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).getLeScanCallbacks();
    }

    /**
     * Looks only inside one list row or pager page, since several rows hold views with the same
     * id.
     */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void splashShowsForTwoSecondsAndSecondLaunchSkipsIt() {
        SplashActivity splash = launch(SplashActivity.class, null);
        // The splash shows exactly one visible, non-empty text, because Host.texts skips hidden
        // views and empty texts.
        assertEquals("[myStone]", Host.texts(splash).toString());
        // At 1900 ms nothing has been started yet; the next 100 ms reach 2000 ms, and then the
        // splash starts TreatmentActivity and finishes.
        Host.pass(1900);
        assertNull(shadowOf(splash).getNextStartedActivity());
        Host.pass(100);
        assertEquals(TreatmentActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // No time passes here, so the second launch goes on at once because of state left by the
        // first launch.
        SplashActivity second = launch(SplashActivity.class, null);
        assertEquals(TreatmentActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }

    /**
     * Plays the system's answer to the last permission request: every requested permission gets
     * the same result, then settle runs whatever the activity posts in reply. It throws
     * NullPointerException if the activity made no request.
     */
    public void answer(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Host.settle();
    }

    @Test
    public void scanWaitsForLocationPermission() {
        // Both location permissions are denied before the activity starts, so it must ask for them
        // before scanning.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TreatmentActivity denied = treatment();
        assertTrue(scans().isEmpty());
        // A denied answer only shows a toast, and scanning still does not start.
        answer(denied, PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.not_all_permissions_granted), toast());
        assertTrue(scans().isEmpty());

        // With a rationale due, the activity first shows the help dialog and makes no request
        // until the dialog's positive button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        TreatmentActivity helped = treatment();
        AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.permission_help_location), shadowOf(help).getMessage().toString());
        assertNull(shadowOf(helped).getLastRequestedPermission());
        help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // answer only calls the callback, so the shadow must also record the grant for the
        // activity's own permission check to pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        answer(helped, PackageManager.PERMISSION_GRANTED);
        assertFalse(scans().isEmpty());
    }

    @Test
    public void locationServicesOffAreTold() {
        // Location services that are switched off give a toast but, as the last assertion shows,
        // do not stop the scan.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        treatment();
        assertEquals(app.getString(R.string.location_disabled), toast());
        assertFalse(scans().isEmpty());
    }

    @Test
    public void programDrawerSelectsAndInfoPagerReturnsItsProgram() throws InterruptedException {
        // Collects every logged message so that the track event can be checked at the end of the
        // test.
        final List<String> logged = new ArrayList<>();
        Logger.plant(new Logger.Tree() {
            @Override
            public void log(int priority, String tag, String message, Throwable t) {
                logged.add(message);
            }
        });
        TreatmentActivity activity = treatment();
        activity.mProgramSlider.open();
        Host.settle();
        assertEquals(3, activity.mProgramList.getChildCount());
        View row = activity.mProgramList.getChildAt(2);
        assertEquals("Energy", text(row, R.id.programme_name));
        assertEquals("Long session, 15 minutes", text(row, R.id.programme_subtitle));
        // Selecting position 1 shows Balance as the main text; a null view is enough for this
        // click.
        activity.mProgramList.performItemClick(null, 1, 1);
        assertEquals("Balance", activity.mTxtMain.getText().toString());

        // The info button of row 2 starts InfoActivity for a result, with program id 3 for that
        // row.
        row.findViewById(R.id.info_button).performClick();
        Host.settle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(3L, request.getLongExtra("arg_program_id", 0));
        InfoActivity info = launch(InfoActivity.class, request);
        assertEquals(3, info.mProgramList.getAdapter().getCount());
        // The pager opens on page 2, the page for program id 3, and its indicator is bound to that
        // same pager.
        assertEquals(2, info.mProgramList.getCurrentItem());
        assertEquals(info.mProgramList, info.mProgramIndicator.viewPager);
        View page = info.mProgramList.findViewWithTag(2);
        assertEquals("A long program with a lively rhythm.", text(page, R.id.program_info));
        ImageView picture = page.findViewById(R.id.program_image);
        // The picture loads off the main thread, so the loop waits in real time and moves the
        // clock, up to 100 rounds of 20 ms, until a drawable arrives.
        for (int i = 0; i < 100 && picture.getDrawable() == null; i++) {
            Thread.sleep(20);
            Host.pass(20);
        }
        assertTrue(picture.getDrawable() != null);
        page.findViewById(R.id.program_select_button).performClick();
        Host.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        // Robolectric does not hand the result back by itself, so InfoActivity's result is
        // delivered here, and the treatment activity then selects Energy.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(info).getResultIntent());
        assertEquals("Energy", activity.mTxtMain.getText().toString());

        InfoActivity back = launch(InfoActivity.class, request);
        back.mProgramList.findViewWithTag(2).findViewById(R.id.back_arrow).performClick();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertTrue(logged.contains("track event 2"));
    }

    @Test
    public void emitNeedsDeviceAndProgram() {
        TreatmentActivity activity = connected();
        // Frames received so far, so the last assertion can prove that neither refused emit sent
        // anything.
        int sent = device.received.size();
        activity.onClickEmit();
        assertEquals(app.getString(R.string.no_program_selected), toast());

        activity.mProgramList.performItemClick(null, 0, 0);
        // Status 0 with new state 0, which is BluetoothProfile.STATE_DISCONNECTED, drops the link
        // while a program is selected.
        shadowOf(device.device).simulateGattConnectionChange(0, 0);
        Host.settle();
        activity.onClickEmit();
        assertEquals(app.getString(R.string.no_device_connected), toast());
        Host.settle();
        assertEquals(sent, device.received.size());
    }

    @Test
    public void treatmentRunsWithTimerAndStopsOnSecondPress() {
        TreatmentActivity activity = connected();
        activity.mProgramList.performItemClick(null, 0, 0);
        int sent = device.received.size();
        activity.mEmitButton.performClick();
        Host.settle();
        // 300 seconds is the runtime of the program at position 0, shown below as 5 min. Only the
        // leading bytes of each frame are compared.
        byte[] time = Protocol.toByteArray((short) 300);
        // Emit sends STEP_CONFIG with the runtime first, then START with program code 1 right
        // after it.
        assertArrayEquals(new byte[] {ProgramCode.STEP_CONFIG, time[0], time[1]}, java.util.Arrays.copyOf(device.received.get(sent), 3));
        assertArrayEquals(new byte[] {ProgramCode.START, 1}, java.util.Arrays.copyOf(device.received.get(sent + 1), 2));
        assertTrue(activity.running);
        assertTrue(activity.mProgramSlider.locked && activity.mDeviceSlider.locked);
        assertEquals(View.VISIBLE, activity.mTreatmentAnimationView.getVisibility());

        // After 2000 ms the clock shows 300 - 2 = 298 s as 04:58, and the progress is 2 / 300,
        // about 0.0067.
        Host.pass(2000);
        assertEquals("04:58", activity.mClock.getText().toString());
        assertEquals("5 min", activity.mMinute.getText().toString());
        assertEquals(2 / 300f, activity.mCustomProgress.getProgress(), 0.001f);

        Host.pass(100);
        // A second press stops the treatment. STOP is the second-to-last frame, so one more frame
        // follows it within the next second.
        activity.mEmitButton.performClick();
        Host.pass(1000);
        assertEquals(ProgramCode.STOP, device.received.get(device.received.size() - 2)[0]);
        assertFalse(activity.running);
        assertFalse(activity.mProgramSlider.locked || activity.mDeviceSlider.locked);
        // After stopping, the clock reads 00:00 and the vibrator has run for 500 ms.
        assertEquals("00:00", activity.mClock.getText().toString());
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        activity.findViewById(R.id.button_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
