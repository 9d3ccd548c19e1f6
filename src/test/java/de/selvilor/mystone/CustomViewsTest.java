/*
 * Checks the custom views with native graphics, so drawing yields real pixels. The progress views
 * clamp and paint the right regions, the rating bar paints its star bitmaps, and the slider
 * refuses touches while locked. Each assertion reads a pixel from a bitmap produced by draw.
 */
package de.selvilor.mystone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.selvilor.mystone.view.BoxRatingBar;
import de.selvilor.mystone.view.ProgressCircle;
import de.selvilor.mystone.view.ProgressHandle;
import de.selvilor.mystone.view.Slider;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The custom views read their attributes, draw, and the slider ignores touches while locked.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest extends AppTestBase {

    public static Bitmap draw(View view, int width, int height) {
        // Exact specs force the given size, and layout must follow measure before drawing, or the
        // view would have no bounds.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static boolean painted(Bitmap bitmap, int x, int y) {
        // The top byte of an ARGB pixel is its alpha, and the unsigned shift keeps it in 0 to 255,
        // so any non-transparent paint counts.
        return (bitmap.getPixel(x, y) >>> 24) != 0;
    }

    @Test
    public void progressViewsReadAttributesClampAndDraw() {
        TreatmentActivity activity = treatment();
        ProgressCircle circle = activity.mCustomProgress;
        ProgressHandle handle = activity.mDeviceHandleProgress;
        assertEquals(ContextCompat.getColor(app, R.color.primary), circle.getColor());
        assertEquals(ContextCompat.getColor(app, R.color.battery), handle.getColor());
        assertEquals(0f, circle.getProgress(), 0f);

        // Out-of-range progress is clamped: 1.5 reads back as 1 and -0.5 as 0.
        circle.setProgress(1.5f);
        handle.setProgress(-0.5f);
        assertEquals(1f, circle.getProgress(), 0f);
        assertEquals(0f, handle.getProgress(), 0f);

        Bitmap full = draw(circle, 200, 200);
        // At full progress the ring is painted on both sides of the 200 by 200 view; at half only
        // the right side (x 185) is painted, and at zero neither side is.
        assertTrue(painted(full, 15, 100) && painted(full, 185, 100));
        circle.setProgress(0.5f);
        Bitmap half = draw(circle, 200, 200);
        assertTrue(painted(half, 185, 100));
        assertFalse(painted(half, 15, 100));
        circle.setProgress(0f);
        Bitmap none = draw(circle, 200, 200);
        assertFalse(painted(none, 185, 100) || painted(none, 15, 100));

        // The handle fills from the left: it is empty at 0, painted at x 90 but not at 110 when
        // half full, and reaches x 125 when full.
        assertFalse(painted(draw(handle, 200, 50), 90, 15));
        handle.setProgress(0.5f);
        assertTrue(painted(draw(handle, 200, 50), 90, 15));
        assertFalse(painted(draw(handle, 200, 50), 110, 15));
        handle.setProgress(1f);
        assertTrue(painted(draw(handle, 200, 50), 125, 15));
    }

    @Test
    public void ratingBarDrawsItsStarBitmaps() {
        // Inflating through a themed context lets the layout's theme attributes resolve outside an
        // activity.
        View settings = LayoutInflater.from(new ContextThemeWrapper(app, R.style.AppTheme)).inflate(R.layout.a_settings, null);
        BoxRatingBar stars = settings.findViewById(R.id.shake_intensity);
        stars.setRating(1);
        Bitmap bitmap = draw(stars, 150, 50);
        assertEquals(50, stars.filledStar.getWidth());
        assertEquals(0xFFF5B301, stars.filledStar.getPixel(25, 25));
        assertEquals(0xFFC8C8C8, stars.emptyStar.getPixel(25, 25));
        // With rating 1 over 150 pixels, the first 50-pixel star is filled (x 2) and the third
        // star, at x 102, is empty.
        assertEquals(0xFFF5B301, bitmap.getPixel(2, 25));
        assertEquals(0xFFC8C8C8, bitmap.getPixel(102, 25));
    }

    public static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void sliderIgnoresTouchesWhileLocked() {
        Slider slider = treatment().mProgramSlider;
        // Drawing lays the slider out, so the handle has real coordinates for the touches.
        draw(slider, 400, 800);
        View handle = slider.getHandle();
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = handle.getTop() + handle.getHeight() / 2f;
        // A down on the handle's centre is intercepted and moves drag it upward; after lock the
        // same kind of move is refused until unlock.
        assertTrue(slider.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y)));
        assertTrue(slider.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y - 10)));
        slider.lock();
        assertFalse(slider.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y - 20)));
        slider.unlock();
        assertTrue(slider.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y - 30)));
    }
}
