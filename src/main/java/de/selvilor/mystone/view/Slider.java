/*
 * Sliding drawer that keeps its own locked flag and refuses touch events while locked.
 */
package de.selvilor.mystone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SlidingDrawer;

public class Slider extends SlidingDrawer {
    public boolean locked;

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void lock() {
        super.lock();
        locked = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While locked, the drawer's own handling is skipped and false reports the event as not
        // consumed.
        return !locked && super.onTouchEvent(event);
    }

    @Override
    public void unlock() {
        super.unlock();
        locked = false;
    }
}
