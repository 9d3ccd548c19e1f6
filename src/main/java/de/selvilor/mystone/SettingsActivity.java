/*
 * Edits the settings of the device on the active connection. On first resume it asks the device
 * for seven answers and fills the form once all have arrived; on store it writes the form back and
 * closes when all four write confirmations are in. Bus event handlers set one flag per answer in
 * shared read and write flag sets and call checkReadComplete or checkWriteComplete, which act on
 * the UI thread only once every flag of their set is true. Each load and save shows a progress
 * dialog and schedules a timeout check that, if any flag is still false, offers a retry that
 * reruns the same step.
 */
package de.selvilor.mystone;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.common.base.CharMatcher;
import com.squareup.otto.Subscribe;

import java.util.List;

import unnamed.ApplicationInfoReadEvent;
import unnamed.ApplicationInfoWriteReadEvent;
import unnamed.DeviceConnection;
import unnamed.DeviceNameChangedEvent;
import unnamed.DeviceNameEvent;
import unnamed.DeviceProgram;
import unnamed.DeviceSettings;
import unnamed.FirmwareVersionEvent;
import unnamed.LoggingStartedEvent;
import unnamed.LoggingStoppedEvent;
import unnamed.Logger;
import unnamed.MotionConfigEvent;
import unnamed.Protocol;
import unnamed.SerialNumberEvent;
import unnamed.SoundConfigEvent;
import unnamed.TaskScheduler;
import unnamed.TextChangedListener;

public class SettingsActivity extends BaseActivity
{
    /**
     * Delay given to TaskScheduler before each read or write timeout check runs.
     */
    private static final int STOP_TIMEOUT = 20000;
    /**
     * defaultSettings is a fresh DeviceSettings made on each load. settings starts as a copy of
     * it, is filled by the read handlers, shown by populateViews and overwritten from the form
     * before saving.
     */
    public DeviceSettings defaultSettings;
    public DeviceSettings settings;

    // progress dialogs
    public ProgressDialog readDialog;
    /**
     * Both dialogs are replaced on every load or save, and the completion checks and failure
     * dialogs dismiss whichever one is current.
     */
    public ProgressDialog writeDialog;

    // view binding
    @BindView(R.id.acustic_feedback) Switch mAcusticFeedback;
    @BindView(R.id.appversion) TextView mTxtAppVersion;
    @BindView(R.id.firmware_version) TextView mTxtFirmwareVersion;
    @BindView(R.id.serial_number) TextView mTxtSerial;
    @BindView(R.id.name) EditText mName;
    @BindView(R.id.shake_program_container) LinearLayout mShakeProgramContainer;
    @BindView(R.id.shake_intensity) RatingBar mShakeIntensity;

    // device configs
    public boolean soundConfigARead = false;
    /**
     * Sound config arrives as two separate answers, A and B, each with its own flag. All seven
     * read flags must be true before checkReadComplete fills the form, and resetReadState clears
     * them.
     */
    public boolean soundConfigBRead = false;
    public boolean motionConfigRead = false;
    public boolean applicationInfoRead = false;
    public boolean deviceNameRead = false;
    public boolean serialRead = false;
    public boolean firmwareVersionRead = false;
    public String serialNumber;
    public String firmwareVersion;
    /**
     * Counts sound write confirmations. soundConfigWritten turns true only once this reaches 2:
     * the first event leaves it false and the second sets it.
     */
    public int soundConfigWriteCount = 0;
    public boolean soundConfigWritten = false;
    public boolean motionConfigWritten = false;
    public boolean applicationInfoWritten = false;
    public boolean deviceNameWritten = false;

    // misc
    public DeviceConnection deviceConnection;
    /**
     * 0 means no shake program is selected; otherwise this holds the id that is set as the tag of
     * the chosen program row.
     */
    public int selectedProgram = 0;
    /**
     * Makes onResume load the device config only the first time, not again after the user returns
     * from another screen.
     */
    public boolean firstResume = true;

    public static Intent newIntent(Context context)
    {
        return new Intent(context, SettingsActivity.class);
    }

    /**
     * Called after every read answer. It acts only once all seven flags are set, and then
     * dismisses the loading dialog and fills the form on the UI thread, so handlers may call it
     * from any thread. With any flag missing it just logs and waits for more answers or the
     * timeout.
     */
    public final void checkReadComplete()
    {
        if (applicationInfoRead && motionConfigRead && soundConfigARead && soundConfigBRead && deviceNameRead && serialRead && firmwareVersionRead)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Logger.debug("did receive all configs");
                    readDialog.dismiss();
                    populateViews();
                }
            });
        } else
        {
            Logger.debug("did not receive all configs");
        }
    }

    /**
     * Same pattern for saving: with all four write flags set, it dismisses the saving dialog and
     * closes the screen on the UI thread.
     */
    public final void checkWriteComplete()
    {
        if (applicationInfoWritten && motionConfigWritten && soundConfigWritten && deviceNameWritten)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    Logger.debug("did receive all configs");
                    writeDialog.dismiss();
                    finish();
                }
            });
        } else
        {
            Logger.debug("did not receive all configs");
        }
    }

    /**
     * Keeps at most one program row checked, using the row's integer tag as the program id.
     * Example: with 3 selected, tapping 5 hides the check on the row tagged 3, shows it on 5 and
     * sets selectedProgram to 5; tapping 5 again hides it and resets selectedProgram to 0.
     */
    public final void toggleProgramSelection(View view)
    {
        int program = (int) view.getTag();
        ImageView check = view.findViewById(R.id.selected);
        Logger.debug("clicked on program %s old %s", program, selectedProgram);
        if (selectedProgram == 0)
        {
            check.setVisibility(View.VISIBLE);
            selectedProgram = program;
        } else if (program == selectedProgram)
        {
            check.setVisibility(View.INVISIBLE);
            selectedProgram = 0;
        } else
        {
            // findViewWithTag compares tags with equals, so the boxed id finds the row tagged in
            // setupListeners. A missing row is skipped.
            View oldView = mShakeProgramContainer.findViewWithTag(selectedProgram);
            if (oldView != null)
            {
                ImageView oldCheck = oldView.findViewById(R.id.selected);
                oldCheck.setVisibility(View.INVISIBLE);
            }
            check.setVisibility(View.VISIBLE);
            selectedProgram = program;
        }
    }

    /**
     * Copies the read settings into the form. The sound switch is on only when both sound configs
     * are enabled, because the form has one switch for both.
     */
    public final void populateViews()
    {
        Logger.debug("settings: %s", settings);
        mAcusticFeedback.setChecked(settings.isSoundConfigA() && settings.isSoundConfigB());
        mName.setText(settings.getDeviceName());
        mShakeIntensity.setRating(settings.getShakeIntensity());

        mTxtFirmwareVersion.setText(getString(R.string.firmware_version, firmwareVersion));
        mTxtSerial.setText(getString(R.string.serial_number, serialNumber));
        mTxtAppVersion.setText(getString(R.string.application_info_version_info, "1.6.3", String.valueOf(114)));

        // A stored program of 0 means none, so nothing is checked. Otherwise its row is marked and
        // selectedProgram is adopted, so a later tap toggles correctly.
        if (settings.getProgram() != 0)
        {
            selectedProgram = settings.getProgram();
            View view = mShakeProgramContainer.findViewWithTag(settings.getProgram());
            if (view != null)
            {
                view.findViewById(R.id.selected).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Installs the form's listeners and builds one tappable row per program from
     * getBluetoothHelper. All rows share one click listener that calls toggleProgramSelection.
     */
    public final void setupListeners()
    {
        mShakeIntensity.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
            {
                Logger.debug("rating: %s fromUser: %s", rating, fromUser);
                // Keeps the intensity at least 1: dragging the bar to 0 snaps it back to 1.
                if (rating < 1)
                {
                    ratingBar.setRating(1);
                }
            }
        });

        // The length filter caps typing at DeviceSettings.MAX_NAME_LENGTH; setDeviceName still
        // checks the name again on store.
        mName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(DeviceSettings.MAX_NAME_LENGTH)});
        mName.addTextChangedListener(new TextChangedListener() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The listener removes itself while it rewrites the text, because setText would
                // otherwise call it again from inside itself.
                mName.removeTextChangedListener(this);


                // strip every non-ASCII character from the name
                if (!CharMatcher.ASCII.matchesAllOf(s))
                {
                    // The old selection is saved before setText and clamped to the shorter text
                    // afterwards. Example: typing an accented letter after "ab" with the cursor at
                    // 3 leaves "ab" of length 2, so the cursor moves to 2.
                    int selectionStart = mName.getSelectionStart();
                    int end = mName.getSelectionEnd();
                    String newString = CharMatcher.ASCII.negate().replaceFrom(s, "");
                    mName.setText(newString);
                    Logger.debug("start: %1$s end: %2$s old length: %3$s old length: %4$s s: %5$s", selectionStart, end, s.length(), newString.length(), s);

                    // no selected range, only a cursor
                    if (selectionStart == end)
                    {
                        if (selectionStart > newString.length()) selectionStart = newString.length();
                        mName.setSelection(selectionStart);
                    } else
                    {
                        if (selectionStart > newString.length()) selectionStart = newString.length();
                        if (end > newString.length()) end = newString.length();
                        mName.setSelection(selectionStart, end);
                    }
                }
                // Re-adding the listener in every case keeps the filter active for the next edit.
                mName.addTextChangedListener(this);
            }
        });

        List<DeviceProgram> programs = getBluetoothHelper().getPrograms();
        LayoutInflater inflater = getLayoutInflater();

        View.OnClickListener listener = new View.OnClickListener() {
            @Override public void onClick(View v)
            {
                toggleProgramSelection(v);
            }
        };
        for (int i = 0; i < programs.size(); ++i)
        {
            DeviceProgram program = programs.get(i);
            // Inflated with the container as parent for its layout params but not attached, since
            // addView attaches it below.
            View view = inflater.inflate(R.layout.cell_shake_program, mShakeProgramContainer, false);


            ((TextView) view.findViewById(R.id.label)).setText(program.getName());
            // The tag is the boxed int id, which toggleProgramSelection reads back and
            // findViewWithTag matches.
            view.setTag((int) program.getId());
            view.setOnClickListener(listener);
            mShakeProgramContainer.addView(view);
        }
    }

    /**
     * Starts a read round. It shows a loading dialog whose cancel closes the screen, clears the
     * read flags, schedules the six read requests after a delay of 150, and schedules the timeout
     * check. Called on first resume and again from the retry button.
     */
    public final void loadConfig()
    {
        readDialog = ProgressDialog.show(this, getString(R.string.dialog_title_loading), getString(R.string.dialog_message_loading), true, true, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface di)
            {
                finish();
            }
        });


        defaultSettings = new DeviceSettings();
        resetReadState();
        TaskScheduler.schedule(new Runnable() {
            @Override
            public void run()
            {
                deviceConnection.readApplicationInfo();
                deviceConnection.readSoundConfig();
                deviceConnection.readDeviceName();
                deviceConnection.readSerialNumber();
                deviceConnection.readFirmwareVersion();
                deviceConnection.readMotionConfig();
            }
        }, 150);

        // A new settings object drops values from an earlier attempt, and the read handlers fill
        // this one.
        settings = new DeviceSettings(defaultSettings);

        TaskScheduler.schedule(new Runnable() {
            @Override
            public void run()
            {
                // The timeout check touches dialogs and activity state, so it is handed to the UI
                // thread.
                runOnUiThread(readTimeoutTask);
            }
        }, STOP_TIMEOUT);
    }

    /**
     * Shows the failure dialog only if the screen is still alive and at least one read answer is
     * missing, so after a completed load this does nothing.
     */
    public Runnable readTimeoutTask = new Runnable() {
        @Override
        public void run()
        {
            if (!isFinishing() && !isDestroyed() && (!soundConfigARead || !soundConfigBRead || !motionConfigRead || !applicationInfoRead || !deviceNameRead || !serialRead || !firmwareVersionRead))
            {
                showReadFailedDialog();
            }
        }
    };

    /**
     * Dismisses the loading dialog and offers a retry, which reruns loadConfig, or a cancel. Both
     * the cancel button and dismissing the dialog close the screen.
     */
    public final void showReadFailedDialog()
    {
        runOnUiThread(new Runnable() {
            @Override public void run()
            {
                readDialog.dismiss();
            }
        });

        new AlertDialog.Builder(this)
                .setTitle(R.string.device_read_failed_title)
                .setMessage(R.string.device_read_failed_message)
                .setPositiveButton(R.string.device_read_failed_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        loadConfig();
                    }
                })
                .setNegativeButton(R.string.device_read_failed_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        finish();
                    }
                })
                .show();
    }

    public final void resetReadState()
    {
        soundConfigARead = false;
        soundConfigBRead = false;
        motionConfigRead = false;
        applicationInfoRead = false;
        deviceNameRead = false;
        serialRead = false;
        firmwareVersionRead = false;

    }

    /**
     * Zeroes the sound write counter as well as the flags, so each save needs two fresh sound
     * confirmations.
     */
    public final void resetWriteState()
    {
        soundConfigWriteCount = 0;
        soundConfigWritten = false;
        motionConfigWritten = false;
        applicationInfoWritten = false;
        deviceNameWritten = false;
    }

    /**
     * Starts a write round. It clears the write flags, shows a non-cancelable saving dialog, sends
     * the settings together with the selected program object, and schedules the timeout check.
     */
    public final void saveConfig()
    {
        resetWriteState();

        // configure dialog
        writeDialog = ProgressDialog.show(this, getString(R.string.dialog_title_saving), getString(R.string.dialog_message_saving), true, false, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface di)
            {
                resetWriteState();
            }
        });

        DeviceProgram program = null;
        // Program 0 stands for none, so null is passed instead of looking it up.
        if (settings.getProgram() != 0)
        {
            program = getBluetoothHelper().getProgramById(settings.getProgram());
        }
        deviceConnection.writeConfig(settings, program);

        TaskScheduler.schedule(new Runnable() {
            @Override
            public void run()
            {
                runOnUiThread(writeTimeoutTask);
            }
        }, STOP_TIMEOUT);
    }

    /**
     * Like the read timeout, this acts only when the screen is alive and a write confirmation is
     * still missing.
     */
    public Runnable writeTimeoutTask = new Runnable() {
        @Override
        public void run()
        {
            if (!isFinishing() && !isDestroyed() && (!soundConfigWritten || !motionConfigWritten || !applicationInfoWritten || !deviceNameWritten))
            {
                showWriteFailedDialog();
            }
        }
    };

    /**
     * Retry reruns saveConfig from scratch. Cancel only closes the failure dialog and leaves the
     * screen open with the edited form.
     */
    public final void showWriteFailedDialog()
    {
        runOnUiThread(new Runnable() {
            @Override public void run()
            {
                writeDialog.dismiss();
            }
        });

        new AlertDialog.Builder(this)
                .setTitle(R.string.device_save_failed_title)
                .setMessage(R.string.device_save_failed_message)
                .setPositiveButton(R.string.device_save_failed_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        saveConfig();
                    }
                })
                .setNegativeButton(R.string.device_save_failed_cancel, null)
                .show();
    }

    // device has read sound config
    @Subscribe
    public void onSoundConfigRead(SoundConfigEvent event)
    {
        Logger.debug("received sound config %s", event);
        // Events on the bus from other connections are ignored by comparing connection identity;
        // every handler below does the same.
        if (event.getConnection() == deviceConnection)
        {
            // An answer of any other sound type sets no flag but still triggers the completion
            // check.
            if (event.getConfigType() == Protocol.Codes.Sound.FIRST)
            {
                soundConfigARead = true;
                settings.setSoundConfigA(event.isEnabled());
            } else if (event.getConfigType() == Protocol.Codes.Sound.SECOND)
            {
                soundConfigBRead = true;
                settings.setSoundConfigB(event.isEnabled());
            }
            checkReadComplete();
        }
    }

    /**
     * Each LoggingStartedEvent from this connection counts as one sound write confirmation, and
     * the written flag needs two of them.
     */
    @Subscribe
    public void onSoundConfigWrite(LoggingStartedEvent event)
    {
        Logger.debug("received sound config");
        if (event.getConnection() == deviceConnection)
        {
            soundConfigWriteCount++;
            if (soundConfigWriteCount >= 2)
            {
                soundConfigWritten = true;
            }
            checkWriteComplete();
        }
    }

    @Subscribe
    public void onDeviceNameRead(DeviceNameEvent event)
    {
        Logger.debug("received device name");
        if (event.getConnection() == deviceConnection)
        {
            settings.setDeviceName(event.getName());
            deviceNameRead = true;
            checkReadComplete();
        }
    }

    /**
     * A DeviceNameChangedEvent from this connection confirms the name write.
     */
    @Subscribe
    public void onDeviceNameWrite(DeviceNameChangedEvent event)
    {
        Logger.debug("received device name");
        if (event.getConnection() == deviceConnection)
        {
            deviceNameWritten = true;
            checkWriteComplete();
        }
    }

    @Subscribe
    public void onSerialRead(SerialNumberEvent event)
    {
        Logger.debug("received system serial");
        if (event.getConnection() == deviceConnection)
        {
            serialNumber = event.getSerial();
            serialRead = true;
            checkReadComplete();
        }
    }

    // device has read firmware version
    @Subscribe
    public void onFirmwareVersionRead(FirmwareVersionEvent event)
    {
        Logger.debug("received firmware version");
        if (event.getConnection() == deviceConnection)
        {
            firmwareVersion = event.getVersion();
            firmwareVersionRead = true;
            checkReadComplete();
        }
    }

    /**
     * Only the shake intensity is taken from the motion config.
     */
    @Subscribe
    public void onMotionConfigRead(MotionConfigEvent event)
    {
        Logger.debug("received motion config");
        if (event.getConnection() == deviceConnection)
        {
            settings.setShakeIntensity(event.getShakeIntensity());
            motionConfigRead = true;
            checkReadComplete();
        }
    }

    // device has written motion config
    @Subscribe
    public void onMotionConfigWrite(LoggingStoppedEvent event)
    {
        Logger.debug("received motion config");
        if (event.getConnection() == deviceConnection)
        {
            motionConfigWritten = true;
            checkWriteComplete();
        }
    }

    /**
     * Only the selected program id is taken from the application info; populateViews later uses it
     * to check a row.
     */
    @Subscribe
    public void onApplicationInformationRead(ApplicationInfoReadEvent event)
    {
        Logger.debug("received application info");
        if (event.getConnection() == deviceConnection)
        {
            settings.setProgram(event.getInfo().getProgram());
            applicationInfoRead = true;
            checkReadComplete();
        }
    }

    /**
     * Any application info write answer from this connection counts as the write confirmation.
     */
    @Subscribe
    public void onApplicationInformationWriteRead(ApplicationInfoWriteReadEvent event)
    {
        Logger.debug("received application info");
        if (event.getConnection() == deviceConnection)
        {
            applicationInfoWritten = true;
            checkWriteComplete();
        }
    }

    /**
     * The screen reads and writes through the connection held by TreatmentActivity and finishes
     * when there is none.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_settings);

        if (TreatmentActivity.getActiveConnection() != null)
        {
            deviceConnection = TreatmentActivity.getActiveConnection();
        } else
        {
            Logger.debug("this activity needs a device");
            finish();
        }

        setupListeners();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (firstResume)
        {
            loadConfig();
            firstResume = false;
        }
    }

    @OnClick(R.id.btn_close)
    public void onClickBack()
    {
        finish();
    }

    /**
     * Copies the form into settings and saves. The one switch sets both sound configs. A name
     * rejected by setDeviceName shows an alert with the maximum length and saves nothing. The
     * rating is cast to int, so 2.5 becomes 2.
     */
    @OnClick(R.id.btn_store)
    public void onClickSelect()
    {
        settings.setSoundConfigA(mAcusticFeedback.isChecked());
        settings.setSoundConfigB(mAcusticFeedback.isChecked());
        if (!settings.setDeviceName(mName.getText().toString()))
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.device_name_invalid)
                    .setMessage(getString(R.string.invaild_device_name_msg, String.valueOf(DeviceSettings.MAX_NAME_LENGTH)))
                    .setPositiveButton(R.string.ok, null)
                    .show();
            return;
        }
        settings.setShakeIntensity((int) mShakeIntensity.getRating());
        settings.setProgram(selectedProgram);
        saveConfig();
    }
}
