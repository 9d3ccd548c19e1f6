/*
 * Binds twelve view fields of a TreatmentActivity to views found in source and routes taps on the
 * emit circle and the settings button to onClickEmit and onClickOptions. The constructor looks up
 * and stores the views and then attaches the two listeners. unbind nulls the same twelve fields
 * and detaches both listeners, and it throws if it is called a second time.
 */
package de.selvilor.mystone;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import de.selvilor.mystone.view.ProgressCircle;
import de.selvilor.mystone.view.ProgressHandle;
import de.selvilor.mystone.view.Slider;

/**
 * Keeps target and the two click views so unbind can undo what the constructor did; a null target
 * means the binding is already unbound.
 */
public class TreatmentActivityBinding implements Unbinder {
    public TreatmentActivity target;
    public View emitView;
    public View optionsView;

    /**
     * One instance is created per binding, and it keeps the activity reachable from the view until
     * unbind detaches it.
     */
    class EmitClickListener extends DebouncingOnClickListener {
        final TreatmentActivity activity;

        EmitClickListener(TreatmentActivity treatmentActivity) {
            this.activity = treatmentActivity;
        }

        @Override
        public void doClick(View view) {
            this.activity.onClickEmit();
        }
    }

    class OptionsClickListener extends DebouncingOnClickListener {
        final TreatmentActivity activity;

        OptionsClickListener(TreatmentActivity treatmentActivity) {
            this.activity = treatmentActivity;
        }

        @Override
        public void doClick(View view) {
            this.activity.onClickOptions();
        }
    }

    /**
     * The lookups throw when an ID is missing or a view has a different type, so a layout that
     * lacks any of these IDs fails here during setup rather than later when the field is used.
     */
    public TreatmentActivityBinding(TreatmentActivity target, Finder finder, Object source) {
        this.target = target;
        target.mCustomProgress = finder.findRequiredViewAsType(source, R.id.customProgress, "field 'mCustomProgress'", ProgressCircle.class);
        target.mProgramSlider = finder.findRequiredViewAsType(source, R.id.program_slider, "field 'mProgramSlider'", Slider.class);
        target.mProgramList = finder.findRequiredViewAsType(source, R.id.program_list, "field 'mProgramList'", ListView.class);
        target.mDeviceSlider = finder.findRequiredViewAsType(source, R.id.device_slider, "field 'mDeviceSlider'", Slider.class);
        target.mDeviceList = finder.findRequiredViewAsType(source, R.id.device_list, "field 'mDeviceList'", ListView.class);
        target.mDeviceHandleText = finder.findRequiredViewAsType(source, R.id.txt_device_handle, "field 'mDeviceHandleText'", TextView.class);
        target.mDeviceHandleProgress = finder.findRequiredViewAsType(source, R.id.handle, "field 'mDeviceHandleProgress'", ProgressHandle.class);
        target.mClock = finder.findRequiredViewAsType(source, R.id.txt_timer, "field 'mClock'", TextView.class);
        target.mMinute = finder.findRequiredViewAsType(source, R.id.minute, "field 'mMinute'", TextView.class);
        // The circle view serves as both the mEmitButton field and the click source.
        // findRequiredView fetches it once, castView checks that it is a Button, and the same view
        // then receives the listener. The description names both uses for the error message.
        View view = finder.findRequiredView(source, R.id.circle, "field 'mEmitButton' and method 'onClickEmit'");
        target.mEmitButton = finder.castView(view, R.id.circle, "field 'mEmitButton'", Button.class);
        this.emitView = view;
        view.setOnClickListener(new EmitClickListener(target));
        target.mTxtMain = finder.findRequiredViewAsType(source, R.id.main_text, "field 'mTxtMain'", TextView.class);
        target.mTreatmentAnimationView = finder.findRequiredViewAsType(source, R.id.background_image, "field 'mTreatmentAnimationView'", ImageView.class);
        // The settings button is only wired to its handler; it is kept in optionsView for unbind
        // but is not stored on the activity.
        View view2 = finder.findRequiredView(source, R.id.button_settings, "method 'onClickOptions'");
        this.optionsView = view2;
        view2.setOnClickListener(new OptionsClickListener(target));
    }

    @Override
    public void unbind() {
        // The local copy lets target be cleared before the fields are nulled, and a second call
        // then sees null and throws.
        TreatmentActivity boundTarget = this.target;
        if (boundTarget != null) {
            this.target = null;
            boundTarget.mCustomProgress = null;
            boundTarget.mProgramSlider = null;
            boundTarget.mProgramList = null;
            boundTarget.mDeviceSlider = null;
            boundTarget.mDeviceList = null;
            boundTarget.mDeviceHandleText = null;
            boundTarget.mDeviceHandleProgress = null;
            boundTarget.mClock = null;
            boundTarget.mMinute = null;
            boundTarget.mEmitButton = null;
            boundTarget.mTxtMain = null;
            boundTarget.mTreatmentAnimationView = null;
            // Detaching the listeners releases the activity references that the emit and options
            // listeners hold.
            this.emitView.setOnClickListener(null);
            this.emitView = null;
            this.optionsView.setOnClickListener(null);
            this.optionsView = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
