/*
 * Drives one treatment session over BLE. It binds the communication service, starts a scan once
 * location permission is handled, and turns the scan and connection statuses arriving on
 * activityHandler into list and handle updates. The tapped device is connected, and its
 * DeviceConnection becomes the static activeConnection that every later command goes through. A
 * start is confirmed by a ProgramStartedEvent from the bus, which sets running, locks both sliders
 * and starts pollTask. Each poll's program info comes back through publish and onDeviceValue,
 * which either updates the clock or calls finishTreatment; battery and charger values take the
 * same path into the device handle.
 */
package de.selvilor.mystone;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;

import de.selvilor.mystone.comm.ServiceConnector;
import de.selvilor.mystone.view.ProgressCircle;
import de.selvilor.mystone.view.ProgressHandle;
import de.selvilor.mystone.view.Slider;

import java.util.Locale;

import unnamed.BatteryCapability;
import unnamed.BleEvent;
import unnamed.CommunicationInterface;
import unnamed.DeviceConnection;
import unnamed.DeviceProgram;
import unnamed.EventSink;
import unnamed.EventType;
import unnamed.Logger;
import unnamed.ProgramInfo;
import unnamed.ProgramStartedEvent;

/**
 * Treatment screen. The device drawer lists the devices the scan finds and connects the tapped
 * one; the program drawer selects a program; the emit button starts and stops it on the device,
 * and while it runs the device's program info is read every second.
 */
public class TreatmentActivity extends BaseActivity
        implements ServiceConnection, ProgramListAdapter.OnInfoClickListener, EventSink, BatteryCapability {
    /**
     * Request code that onActivityResult matches to accept a program chosen in InfoActivity.
     */
    public static final int REQUEST_PROGRAM_INFO = 1;
    /**
     * Delay in milliseconds between program info reads, and before the first read after a start.
     */
    public static final int POLL_INTERVAL = 1000;
    /**
     * Handed to checkPermissionsWithHelp before the scan is started.
     */
    public static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Set by SplashActivity on the first launch; later launches skip the splash.
     */
    public static boolean resumeRequested = false;
    /**
     * Static like activeConnection: both are set in onConnected, cleared in onDisconnected, and
     * live as long as the process rather than this activity instance.
     */
    public static String deviceAddress;
    /**
     * The one connection that all commands go to and that incoming values and events are compared
     * against; other classes reach it through getActiveConnection.
     */
    public static DeviceConnection activeConnection;

    @BindView(R.id.customProgress) ProgressCircle mCustomProgress;
    @BindView(R.id.program_slider) Slider mProgramSlider;
    @BindView(R.id.program_list) ListView mProgramList;
    @BindView(R.id.device_slider) Slider mDeviceSlider;
    @BindView(R.id.device_list) ListView mDeviceList;
    @BindView(R.id.txt_device_handle) TextView mDeviceHandleText;
    @BindView(R.id.handle) ProgressHandle mDeviceHandleProgress;
    @BindView(R.id.txt_timer) TextView mClock;
    @BindView(R.id.minute) TextView mMinute;
    @BindView(R.id.circle) Button mEmitButton;
    @BindView(R.id.main_text) TextView mTxtMain;
    @BindView(R.id.background_image) ImageView mTreatmentAnimationView;

    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected.
     */
    public CommunicationInterface communication;
    public DeviceListAdapter deviceListAdapter;
    /**
     * Only ever replaced with a non-null program, by selectProgram; showRemaining divides by its
     * runtime.
     */
    public DeviceProgram selectedProgram;
    /**
     * True from the active connection's first ProgramStartedEvent until finishTreatment; it keeps
     * pollTask alive and makes the emit button send a stop.
     */
    public boolean running = false;
    /**
     * -1 means the level is not known yet; updateDeviceHandle leaves the level out while it is
     * negative, and onConnected resets it for each new device.
     */
    public int batteryLevel = -1;
    public boolean charging = false;

    /**
     * Runs on the main looper, so service statuses reach onStatus on the UI thread; pollTask is
     * posted on this handler too.
     */
    public final Handler activityHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // what carries a BleEvent ordinal and obj the status payload, such as the found
            // BluetoothDevice or the DeviceConnection.
            onStatus(BleEvent.values()[message.what], message.obj);
            return true;
        }
    });

    /**
     * Reposts itself only while running and connected, so clearing either flag ends the chain even
     * without removeCallbacks.
     */
    public final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            if (running && activeConnection != null) {
                activeConnection.readApplicationInfo();
                activityHandler.postDelayed(this, POLL_INTERVAL);
            }
        }
    };

    public static DeviceConnection getActiveConnection() {
        return activeConnection;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_treatment);

        // Holds the scan results; onConnected later trims the list to the connected address.
        deviceListAdapter = new DeviceListAdapter(this);
        mDeviceList.setAdapter(deviceListAdapter);
        mDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // connect returns nothing here; the connection is adopted only when a CONNECTED
                // status later reaches onStatus.
                communication.connect((BluetoothDevice) deviceListAdapter.getItem(position));
            }
        });
        // The activity is also the info click listener, so the info icon opens InfoActivity while
        // a row tap selects the program.
        mProgramList.setAdapter(new ProgramListAdapter(this, getBluetoothHelper().getPrograms(), this));
        mProgramList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectProgram((DeviceProgram) parent.getItemAtPosition(position));
            }
        });
        // communication stays null until onServiceConnected runs.
        ServiceConnector.bindService(this, this);
    }

    @Override
    public void onDestroy() {
        // Pending polls are removed before unbinding so that none fires on a destroyed activity;
        // the static connection is left in place.
        activityHandler.removeCallbacks(pollTask);
        ServiceConnector.unbindService(this, this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (ServiceConnector.isCommunicationService(name)) {
            // activityHandler is handed over so that the service's status messages arrive on the
            // main thread.
            communication = ServiceConnector.obtainInterface(service, activityHandler);
            checkPermissionsWithHelp(new Runnable() {
                @Override
                public void run() {
                    // The scan starts even with location turned off; the toast is only a warning.
                    if (!isLocationEnabled()) {
                        toast(getString(R.string.location_disabled));
                    }
                    communication.startScan();
                }
            }, LOCATION_PERMISSIONS, R.string.permission_help_location);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        communication = null;
    }

    /**
     * Every status is logged first; failure statuses and missing Bluetooth support only show a
     * toast and change no state.
     */
    public void onStatus(BleEvent event, Object obj) {
        Logger.d("status %1$s", event);
        switch (event) {
            case GOT_DEVICE:
                if (deviceListAdapter.addDevice((BluetoothDevice) obj)) {
                    deviceListAdapter.notifyDataSetChanged();
                }
                break;
            case CONNECTED:
                onConnected((DeviceConnection) obj);
                break;
            case DISCONNECTED:
                // A disconnect from any connection other than the active one is ignored, so a
                // stale connection cannot clear the current device.
                if (obj == activeConnection) {
                    onDisconnected();
                }
                break;
            case CONNECTION_FAILURE:
                toast(getString(R.string.connection_failed));
                break;
            case UNKNOWN_DEVICE:
                toast(getString(R.string.unknown_device));
                break;
            case BLUETOOTH_BLE_NOT_SUPPORTED:
                toast(getString(R.string.ble_not_supported));
                break;
            case BLUETOOTH_NOT_SUPPORTED:
                toast(getString(R.string.bluetooth_not_supported));
                break;
            case BLUETOOTH_DISABLED:
                toast(getString(R.string.bluetooth_disabled));
                break;
        }
    }

    /**
     * Adopts the connection and routes its device values to this activity through eventSink; the
     * scan stops because a device is now chosen.
     */
    public void onConnected(DeviceConnection connection) {
        activeConnection = connection;
        deviceAddress = connection.getAddress();
        connection.eventSink = this;
        communication.stopScan();
        // Only the connected device stays in the drawer.
        deviceListAdapter.removeOtherDevices(deviceAddress);
        deviceListAdapter.notifyDataSetChanged();
        // Drops the previous device's level before the handle is drawn; readBatteryState then asks
        // for a fresh state and capacity.
        batteryLevel = -1;
        updateDeviceHandle();
        connection.readBatteryState();
    }

    public void onDisconnected() {
        // A running treatment is ended first, which stops pollTask and unlocks the sliders,
        // because no further program info can arrive.
        if (running) {
            finishTreatment();
        }
        activeConnection = null;
        deviceAddress = null;
        deviceListAdapter.notifyDataSetChanged();
        mDeviceHandleText.setText(R.string.no_device);
        mDeviceHandleProgress.setProgress(0);
    }

    /**
     * Needs a non-null activeConnection. The name loses its first prefix match; the battery format
     * wraps that text and the charging format wraps the result again, so both appear when the
     * device is charging and the level is known.
     */
    public void updateDeviceHandle() {
        String text = activeConnection.getName().replaceFirst("myStone_", "");
        if (batteryLevel >= 0) {
            text = getString(R.string.device_handle_battery, text, batteryLevel);
        }
        if (charging) {
            text = getString(R.string.device_handle_charging, text);
        }
        mDeviceHandleText.setText(text);
    }

    /**
     * Null is ignored, which also covers an id that getProgramById does not find.
     */
    public void selectProgram(DeviceProgram program) {
        if (program != null) {
            selectedProgram = program;
            mTxtMain.setText(program.getTitle());
        }
    }

    @Override
    public void onProgramInfoClicked(DeviceProgram program) {
        Intent intent = new Intent(this, InfoActivity.class);
        // The id goes out as a long under arg_program_id; onActivityResult reads the choice back
        // as a long under result_program_id.
        intent.putExtra("arg_program_id", program.getId());
        startActivityForResult(intent, REQUEST_PROGRAM_INFO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PROGRAM_INFO && resultCode == RESULT_OK && data != null) {
            // A missing extra gives 0, and since catalogue ids start at 1, getProgramById returns
            // null, which selectProgram ignores; the long id is narrowed to int.
            selectProgram(getBluetoothHelper().getProgramById((int) data.getLongExtra("result_program_id", 0)));
        }
    }

    @OnClick(R.id.circle)
    public void onClickEmit() {
        vibrateShort();
        // While a program runs, the button only sends a stop; running clears later, when program
        // info reports the end or the device disconnects.
        if (running) {
            activeConnection.stopProgram();
        } else if (activeConnection == null) {
            toast(getString(R.string.no_device_connected));
        } else if (selectedProgram == null) {
            toast(getString(R.string.no_program_selected));
        } else {
            // running is not set here; it waits for the device's ProgramStartedEvent, so a start
            // the device never confirms leaves the screen idle.
            activeConnection.startProgram(selectedProgram);
        }
    }

    @OnClick(R.id.button_settings)
    public void onClickOptions() {
        startActivity(SettingsActivity.newIntent(this));
    }

    /**
     * The bus may deliver on any thread, so the UI work is posted to the UI thread.
     */
    @Subscribe
    public void onProgramStarted(final ProgramStartedEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Events from other connections are ignored, and so are repeats while running, so
                // pollTask is never posted twice and the polling stays at one read per second.
                if (event.getConnection() == activeConnection && !running) {
                    running = true;
                    mProgramSlider.lock();
                    mDeviceSlider.lock();
                    mTreatmentAnimationView.setVisibility(View.VISIBLE);
                    // The clock starts from the full runtime, which gives progress 0.
                    showRemaining(selectedProgram.getRuntime());
                    activityHandler.postDelayed(pollTask, POLL_INTERVAL);
                }
            }
        });
    }

    /**
     * Called on the service thread; the values are shown on the UI thread.
     */
    @Override
    public void publish(final EventType type, final DeviceConnection.Builder builder) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Values from a connection that is no longer active are dropped after the thread
                // switch, so the check sees the current activeConnection.
                if (builder.connection == activeConnection) {
                    onDeviceValue(type, builder.value);
                }
            }
        });
    }

    /**
     * Each type's value is cast without a check: Boolean for charger status, Byte for battery
     * level and error code, ProgramInfo for emitter status.
     */
    public void onDeviceValue(EventType type, Object value) {
        switch (type) {
            case MM_WELLE_CHARGER_STATUS:
                charging = (Boolean) value;
                updateDeviceHandle();
                break;
            case MM_WELLE_BATTERY_LEVEL:
                batteryLevel = (Byte) value;
                // The level is read as a percentage: 75 gives progress 0.75.
                mDeviceHandleProgress.setProgress(batteryLevel / 100f);
                updateDeviceHandle();
                break;
            case MM_WELLE_EMITTER_STATUS:
                ProgramInfo info = (ProgramInfo) value;
                // Emitter status that arrives when no treatment runs is ignored, for example a
                // poll answer that comes in after finishTreatment.
                if (!running) {
                    break;
                }
                // No active application or no time left ends the treatment; otherwise the clock
                // shows the reported remaining seconds.
                if (info.applicationId == 0 || info.remainingRuntime <= 0) {
                    finishTreatment();
                } else {
                    showRemaining(info.remainingRuntime);
                }
                break;
            case APPLICATION_ERROR:
                String[] errors = getResources().getStringArray(R.array.device_errors);
                byte code = (Byte) value;
                // Codes index device_errors starting from 1: code 1 shows errors[0], while 0,
                // negative and too-large codes show nothing.
                if (code >= 1 && code <= errors.length) {
                    toast(errors[code - 1]);
                }
                break;
        }
    }

    /**
     * With 125 seconds the clock shows 02:05 and the minute label gets (125+59)/60 = 3, so part
     * minutes round up; with a 300 s runtime the progress is 1 - 125/300 ≈ 0.58. Needs a non-null
     * selectedProgram.
     */
    public void showRemaining(int seconds) {
        mClock.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        mMinute.setText(getString(R.string.minutes, (seconds + 59) / 60));
        mCustomProgress.setProgress(1f - seconds / (float) selectedProgram.getRuntime());
    }

    public void finishTreatment() {
        // Clearing running first also stops pollTask from reposting itself; removeCallbacks drops
        // the run that is already queued.
        running = false;
        activityHandler.removeCallbacks(pollTask);
        // Shows 00:00 and full progress.
        showRemaining(0);
        mProgramSlider.unlock();
        mDeviceSlider.unlock();
        mTreatmentAnimationView.setVisibility(View.INVISIBLE);
        vibrateLong();
    }

    public void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
