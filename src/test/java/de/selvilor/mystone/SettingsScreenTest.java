/*
 * Tests the settings screen against the TreatmentDevice. settings() connects, taps the settings
 * button, opens the started screen and lets 200 ms pass for the device reads. Tests preset the
 * device's fields, change views directly, then check the device's stored fields or the latest
 * dialog. Failure paths make the device silent and let enough simulated time pass for the screen
 * to give up.
 */
package de.selvilor.mystone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import de.selvilor.mystone.host.Host;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device settings screen reads, shows, edits and writes the device's settings.
 */
public class SettingsScreenTest extends AppTestBase {

    public SettingsActivity settings() {
        TreatmentActivity treatment = connected();
        treatment.findViewById(R.id.button_settings).performClick();
        SettingsActivity settings = follow(treatment, SettingsActivity.class);
        Host.pass(200);
        return settings;
    }

    public static View cell(SettingsActivity settings, int program) {
        // findViewWithTag compares with equals, so the boxed Integer program number finds a cell
        // only if its tag is an equal Integer.
        return settings.mShakeProgramContainer.findViewWithTag(program);
    }

    public static boolean checked(SettingsActivity settings, int program) {
        return cell(settings, program).findViewById(R.id.selected).getVisibility() == View.VISIBLE;
    }

    public static AlertDialog dialog(String title) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return (AlertDialog) dialog;
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Settling after the click runs whatever the button posted, such as a retried read.
        Host.settle();
    }

    @Test
    public void closesWithoutConnection() {
        // The base setup cleared the static connection, so the screen finishes itself at once.
        assertTrue(launch(SettingsActivity.class, null).isFinishing());
    }

    @Test
    public void showsTheDeviceSettings() {
        // Device values are preset before connecting so that the screen reads them on open;
        // soundSecond false leaves the acoustic switch off.
        device.soundSecond = false;
        device.intensity = 3;
        device.shakeProgram = 2;
        SettingsActivity settings = settings();
        assertFalse(settings.readDialog.isShowing());
        assertFalse(settings.mAcusticFeedback.isChecked());
        assertEquals("Stone01", settings.mName.getText().toString());
        assertEquals(3f, settings.mShakeIntensity.getRating(), 0f);
        assertTrue(checked(settings, 2));
        assertFalse(checked(settings, 1));
        assertEquals("Firmware: 1.a.10", settings.mTxtFirmwareVersion.getText().toString());
        assertEquals("Serial number: 01020a0bff00", settings.mTxtSerial.getText().toString());
        assertEquals("App version: 1.6.3 (114)", settings.mTxtAppVersion.getText().toString());
    }

    @Test
    public void editingKeepsNameIntensityAndProgramValid() {
        SettingsActivity settings = settings();
        // The filter drops ö and € from the first name, leaving Stne1, and cuts the 14 letters of
        // the second to its first 11.
        settings.mName.setText("St\u00f6ne\u20ac1");
        assertEquals("Stne1", settings.mName.getText().toString());
        settings.mName.setText("ABCDEFGHIJKLMN");
        assertEquals("ABCDEFGHIJK", settings.mName.getText().toString());

        // A rating of 0 is raised back to 1, the lowest intensity.
        settings.mShakeIntensity.setRating(0);
        assertEquals(1f, settings.mShakeIntensity.getRating(), 0f);

        // Selection is single and toggles: picking 3 clears 1, and picking the selected 3 again
        // clears it, leaving selectedProgram at 0 for none.
        cell(settings, 1).performClick();
        cell(settings, 3).performClick();
        assertFalse(checked(settings, 1));
        assertTrue(checked(settings, 3));
        cell(settings, 3).performClick();
        assertFalse(checked(settings, 3));
        assertEquals(0, settings.selectedProgram);
    }

    @Test
    public void storeWritesTheDeviceAndCloses() {
        device.soundFirst = false;
        SettingsActivity settings = settings();
        // Checking the switch turns on both sounds, as the device's soundFirst and soundSecond
        // show afterwards.
        settings.mAcusticFeedback.setChecked(true);
        settings.mName.setText("Renamed");
        settings.mShakeIntensity.setRating(1);
        cell(settings, 3).performClick();
        settings.findViewById(R.id.btn_store).performClick();
        // 200 ms is enough for the writes to be acknowledged and for the screen to finish.
        Host.pass(200);
        assertTrue(device.soundFirst && device.soundSecond);
        assertEquals("Renamed", device.name);
        assertEquals(1, device.intensity);
        assertEquals(3, device.shakeProgram);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void invalidNameSendsNothing() {
        SettingsActivity settings = settings();
        int sent = device.received.size();
        // An empty name is rejected before any frame is sent, as the unchanged received count
        // shows, and the screen stays open.
        settings.mName.setText("");
        settings.findViewById(R.id.btn_store).performClick();
        Host.pass(200);
        dialog(app.getString(R.string.device_name_invalid));
        assertEquals(sent, device.received.size());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void silentDeviceOffersRetry() {
        device.silent = true;
        SettingsActivity settings = settings();
        // Twenty seconds without answers is enough for the read to be given up and the failure
        // dialog shown; the positive button retries once the device answers again.
        Host.pass(20000);
        AlertDialog failed = dialog(app.getString(R.string.device_read_failed_title));
        device.silent = false;
        press(failed, DialogInterface.BUTTON_POSITIVE);
        Host.pass(200);
        assertEquals("Stone01", settings.mName.getText().toString());

        device.silent = true;
        settings.findViewById(R.id.btn_store).performClick();
        Host.pass(20000);
        // Cancelling a failed save keeps the screen open; retrying after the device answers again
        // stores the values and finishes.
        press(dialog(app.getString(R.string.device_save_failed_title)), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(settings.isFinishing());
        settings.findViewById(R.id.btn_store).performClick();
        Host.pass(20000);
        device.silent = false;
        press(dialog(app.getString(R.string.device_save_failed_title)), DialogInterface.BUTTON_POSITIVE);
        Host.pass(200);
        assertTrue(settings.isFinishing());

        // The connection from settings() is still active, so this second screen opens and reads;
        // cancelling its failed read closes the screen instead of retrying.
        SettingsActivity cancelled = launch(SettingsActivity.class, null);
        device.silent = true;
        Host.pass(20200);
        press(dialog(app.getString(R.string.device_read_failed_title)), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
    }
}
