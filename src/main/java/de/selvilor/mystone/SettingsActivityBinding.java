/*
 * Binds the settings screen's views to fields of a SettingsActivity and routes taps on the close
 * and store buttons to its onClickBack and onClickSelect handlers. The constructor fills the
 * fields and attaches both listeners, and unbind later clears every field it set and detaches the
 * listeners, after which the binding cannot be unbound again.
 */
package de.selvilor.mystone;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

/**
 * Keeps the activity and the two clickable views so unbind can reach them again; a non-null target
 * marks the binding as still live.
 */
public class SettingsActivityBinding implements Unbinder {
    public SettingsActivity target;
    public View backView;
    public View selectView;

    /**
     * The library base class debounces taps, so a quick burst of taps yields one onClickBack call
     * rather than several.
     */
    class BackClickListener extends DebouncingOnClickListener {
        final SettingsActivity activity;

        BackClickListener(SettingsActivity settingsActivity) {
            this.activity = settingsActivity;
        }

        @Override
        public void doClick(View view) {
            this.activity.onClickBack();
        }
    }

    class SelectClickListener extends DebouncingOnClickListener {
        final SettingsActivity activity;

        SelectClickListener(SettingsActivity settingsActivity) {
            this.activity = settingsActivity;
        }

        @Override
        public void doClick(View view) {
            this.activity.onClickSelect();
        }
    }

    /**
     * Each findRequiredViewAsType throws if source has no view with that ID or the view is not of
     * the requested type; the quoted description only feeds that error message. Every lookup
     * finishes before any listener is attached, so the handlers always see populated fields.
     */
    public SettingsActivityBinding(SettingsActivity target, Finder finder, Object source) {
        this.target = target;
        target.mAcusticFeedback = finder.findRequiredViewAsType(source, R.id.acustic_feedback, "field 'mAcusticFeedback'", Switch.class);
        target.mName = finder.findRequiredViewAsType(source, R.id.name, "field 'mName'", EditText.class);
        target.mShakeIntensity = finder.findRequiredViewAsType(source, R.id.shake_intensity, "field 'mShakeIntensity'", RatingBar.class);
        target.mShakeProgramContainer = finder.findRequiredViewAsType(source, R.id.shake_program_container, "field 'mShakeProgramContainer'", LinearLayout.class);
        target.mTxtFirmwareVersion = finder.findRequiredViewAsType(source, R.id.firmware_version, "field 'mTxtFirmwareVersion'", TextView.class);
        target.mTxtSerial = finder.findRequiredViewAsType(source, R.id.serial_number, "field 'mTxtSerial'", TextView.class);
        target.mTxtAppVersion = finder.findRequiredViewAsType(source, R.id.appversion, "field 'mTxtAppVersion'", TextView.class);
        View view = finder.findRequiredView(source, R.id.btn_close, "method 'onClickBack'");
        this.backView = view;
        view.setOnClickListener(new BackClickListener(target));
        // The store button is wired only to onClickSelect and is not stored on the activity.
        View view2 = finder.findRequiredView(source, R.id.btn_store, "method 'onClickSelect'");
        this.selectView = view2;
        view2.setOnClickListener(new SelectClickListener(target));
    }

    @Override
    public void unbind() {
        // Clearing target before the fields makes a second unbind fall through to the exception
        // instead of nulling the fields twice.
        SettingsActivity boundTarget = this.target;
        if (boundTarget != null) {
            this.target = null;
            boundTarget.mAcusticFeedback = null;
            boundTarget.mName = null;
            boundTarget.mShakeIntensity = null;
            boundTarget.mShakeProgramContainer = null;
            boundTarget.mTxtFirmwareVersion = null;
            boundTarget.mTxtSerial = null;
            boundTarget.mTxtAppVersion = null;
            // Detaching the listeners drops the views' references to the activity, which the
            // listener objects hold.
            this.backView.setOnClickListener(null);
            this.backView = null;
            this.selectView.setOnClickListener(null);
            this.selectView = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
