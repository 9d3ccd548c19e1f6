/*
 * Shared base for the app's activities. It holds the DataManager, BluetoothHelper and Tracker
 * singletons, reads the location setting, vibrates, and reports start and stop to ActivityWatcher.
 * It can also run an action only once runtime permissions are granted. If they are missing, the
 * action is stored in pendingActions under a fresh request code, an explanation dialog is
 * optionally shown, and the permissions are requested. onRequestPermissionsResult then looks the
 * action up by that code and runs it only if every permission was granted. Both setContentView
 * overrides bind ButterKnife fields, so subclasses must call one of them before touching bound
 * views.
 */
package de.selvilor.mystone;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.StringRes;

import butterknife.ButterKnife;

import java.util.Arrays;
import java.util.Random;

import unnamed.ActivityWatcher;
import unnamed.BluetoothHelper;
import unnamed.DataManager;
import unnamed.Logger;
import unnamed.Tracker;

@SuppressLint("Registered")
public class BaseActivity extends Activity {
    /**
     * These fields take the singletons when the activity is constructed, and
     * MyStoneApplication.onCreate initialises the singletons before any activity exists.
     */
    public final DataManager dataManager = DataManager.getInstance();
    public final BluetoothHelper bluetoothHelper = BluetoothHelper.getInstance();
    /**
     * Maps request codes from registerCallback to the actions waiting on them. This class adds
     * entries but doesn't remove them, so a code already handed out stays taken.
     */
    public SparseArray<Runnable> pendingActions = new SparseArray<>();
    public final Tracker tracker = Tracker.getInstance();

    // Stores the action under a request code that is not in use yet.
    public final int registerCallback(Runnable action) {
        // The first guess lies in 0..254. Only if that code is taken do retries draw from
        // 0..Integer.MAX_VALUE-1, so codes are never negative.
        int pendingId = new Random().nextInt(255);
        while (pendingActions.get(pendingId) != null) {
            pendingId = new Random().nextInt(Integer.MAX_VALUE);
        }

        pendingActions.put(pendingId, action);
        return pendingId;
    }

    /**
     * Returns true only if every listed permission is granted, and an empty array gives true.
     */
    public final boolean hasAllPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Resolves the string resource and delegates; the help text is shown only when the system says
     * a rationale is due.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkPermissionsWithHelp(Runnable action, String[] permissions, @StringRes int helpText) {
        checkAndRequestPermissions(action, permissions, getString(helpText));
    }



    /**
     * If all permissions are held, the action runs at once. Otherwise the action is registered and
     * the permissions are requested. When explanationText is non-null and any permission wants a
     * rationale, a dialog shows the text first and its OK button sends the request. Dismissing
     * that dialog without OK sends no request, so the stored action doesn't run.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void checkAndRequestPermissions(Runnable action, final String[] permissions, String explanationText) {
        Logger.d("check permissions %1$s", Arrays.toString(permissions));
        if (hasAllPermissions(permissions)) {
            Logger.d("permissions are granted, run action");
            action.run();
        } else {
            boolean showHelp = explanationText != null && shouldShowRationale(permissions);
            final int requestCode = registerCallback(action);
            if (showHelp) {
                Logger.d("show help text %1$s and then request permission", explanationText);
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setMessage(explanationText)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // requestCode is final so this listener can use it, and the later
                                // result can find the action by it.
                                requestPermissions(permissions, requestCode);
                            }
                        })
                        .create();

                dialog.show();
            } else {
                Logger.d("request permission");
                requestPermissions(permissions, requestCode);
            }
        }
    }

    public boolean isLocationEnabled() {
        // Starts at LOCATION_MODE_OFF, so a missing setting makes the method return false.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public BluetoothHelper getBluetoothHelper() {
        return bluetoothHelper;
    }

    /**
     * Returns true as soon as any one permission wants a rationale, and false for an empty array.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public final boolean shouldShowRationale(String[] permissions) {
        for (String permission : permissions) {
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }

        return false;
    }

    public Tracker getTracker() {
        return tracker;
    }

    /**
     * Vibrates for millis milliseconds through the system Vibrator; vibrateLong uses 500 and
     * vibrateShort 50.
     */
    public final void vibrate(int millis) {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(millis);
    }

    public void vibrateLong() {
        vibrate(500);
    }

    public void vibrateShort() {
        vibrate(50);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty or mismatched arrays, as when the request is interrupted, end here with no action
        // and no toast.
        if (permissions.length == 0 || grantResults.length == 0 || permissions.length != grantResults.length) {
            return;
        }

        // A single denied permission shows a toast and stops; the action runs only when all are
        // granted.
        for (int i = 0; i < permissions.length; ++i) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, R.string.not_all_permissions_granted, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // A code not known to pendingActions gets null, and nothing runs.
        Runnable actionToRun = pendingActions.get(requestCode);
        if (actionToRun != null) {
            actionToRun.run();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this activity to ActivityWatcher after the framework's start handling, and
        // likewise on stop.
        ActivityWatcher.activityStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityWatcher.activityStopped(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binds the subclass's @BindView fields and @OnClick handlers to the content just set.
        ButterKnife.bind(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        ButterKnife.bind(this);
    }
}
