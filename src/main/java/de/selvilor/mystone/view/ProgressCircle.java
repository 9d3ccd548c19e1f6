/*
 * Draws a ring with a notch at the top, whose visible arc grows clockwise from twelve o'clock as
 * progress goes from 0 to 1. onSizeChanged computes the ring, cap and notch geometry from the
 * height. onDraw rebuilds the progress polygon, and drawProgress paints the ring in an offscreen
 * layer and erases the notch and the unreached part. The points are created in initAttributes,
 * which every constructor calls, and the geometry exists only after the first size change.
 */
package de.selvilor.mystone.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import de.selvilor.mystone.R;

public class ProgressCircle extends View {
    public static final String TAG = "ProgressCircle";
    public static final int WHITE = Color.WHITE;
    public static final PorterDuffXfermode CLEAR_MODE = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    public RectF outerBounds = new RectF();
    public RectF innerBounds = new RectF();
    public RectF rightCap = new RectF();
    public RectF leftCap = new RectF();
    public PointF center = new PointF();
    public PointF leftPoint = new PointF();
    public PointF rightPoint = new PointF();
    /**
     * Holds up to seven polygon corners; only the first progressPointCount of them are used when
     * the path is built.
     */
    public PointF[] progressPoints = new PointF[7];
    public PointF[] outline;
    public int progressPointCount = 0;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Path outlinePath = new Path();
    public Path progressPath = new Path();
    public float progress = 0;
    public int color;

    public ProgressCircle(Context context) {
        super(context);
        initAttributes(null);
    }

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public ProgressCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    public final void updateLayout(int width, int height) {
        // all proportions are relative to the view height
        final float cornerWidth = height * 0.033898305f;
        final float arcWidth = height * 0.082862526f;
        final float margin = height * 0.0018832391f;
        final float discStart = height * 0.073446326f;
        final float offset = height * 0.06873823f;
        final float arcStartY = height * 0.08192091f;

        if (height != width) {
            Log.w(TAG, "this view should have the same height and width, was " + height + "x" + width);
        }

        // setProgress clamps into 0..1, so this throw is reached only when the public field was
        // set directly.
        if (getProgress() < 0f || getProgress() > 1f) {
            throw new IllegalArgumentException("the progress cannot be smaller than 0 or higher than 1, was: " + progress);
        }

        // For a 200 px view the outer circle is inset about 7.2 px and the inner one about 23.7
        // px, leaving a ring about 16.6 px thick.
        final float outerCircleStart = cornerWidth + margin;
        outerBounds.set(outerCircleStart, outerCircleStart, height - outerCircleStart, width - outerCircleStart);

        final float innerCircleStart = outerCircleStart + arcWidth;
        innerBounds.set(innerCircleStart, innerCircleStart, height - innerCircleStart, width - innerCircleStart);

        final float radius = arcWidth / 2f;
        final float center = height / 2f;
        // Each cap is a circle as wide as the ring, centered offset px left or right of the middle
        // at arcStartY, so it rounds off the ring end beside the notch.
        rightCap.set(center + offset - radius, arcStartY - radius, center + offset + radius, arcStartY + radius);
        leftCap.set(center - offset - radius, arcStartY - radius, center - offset + radius, arcStartY + radius);
        this.center.set(height / 2f, width / 2f);
        this.leftPoint.set(height / 2f - discStart, 0);
        this.rightPoint.set(height / 2f + discStart, 0);
        // The outline is a closed triangle from the center to two top-edge points discStart either
        // side of the middle, cut out of the ring as the notch.
        this.outline = new PointF[]{this.center, leftPoint, rightPoint, this.center};
    }

    public final void updateProgressPoints(int width, int height) {
        final int centerX = width / 2;
        final int centerY = height / 2;
        final float progress = getProgress();
        // The polygon runs from the top middle to the center, then to where the ray at this
        // clockwise angle meets the edge, then counter-clockwise through the corners, covering the
        // unreached part. At 0.25 the angle is 90 degrees and tan is huge, so the edge point is
        // (width, centerY), and six points leave only the top-right quarter of the ring.
        final double radians = Math.toRadians(360 * progress);

        progressPoints[0].set(centerX, 0);
        progressPoints[1].set(centerX, centerY);

        // At 1 the tangent of 360 degrees is near zero, so the triangle covers nothing and the
        // full ring stays; at 0 the else branch covers the whole view.
        if (progress >= 0.875) {
            progressPoints[2].set((float) (centerX + centerX * Math.tan(radians)), 0);
            progressPointCount = 3;
        } else if (progress >= 0.625) {
            progressPoints[2].set(0, (float) (centerY + centerY / Math.tan(radians)));
            progressPoints[3].set(0, 0);
            progressPointCount = 4;
        } else if (progress >= 0.375) {
            progressPoints[2].set((float) (centerX - Math.tan(radians) * centerX), height);
            progressPoints[3].set(0, height);
            progressPoints[4].set(0, 0);
            progressPointCount = 5;
        } else if (progress >= 0.125) {
            progressPoints[2].set(width, (float) (centerY - centerY / Math.tan(radians)));
            progressPoints[3].set(width, height);
            progressPoints[4].set(0, height);
            progressPoints[5].set(0, 0);
            progressPointCount = 6;
        } else {
            progressPoints[2].set((float) (centerX + centerX * Math.tan(radians)), 0);
            progressPoints[3].set(width, 0);
            progressPoints[4].set(width, height);
            progressPoints[5].set(0, height);
            progressPoints[6].set(0, 0);
            progressPointCount = 7;
        }
    }

    public final void initAttributes(AttributeSet attrs) {
        // init points array
        for (int i = 0; i < progressPoints.length; i++) {
            progressPoints[i] = new PointF();
        }

        // read attributes if set
        if (attrs != null) {
            final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressCircle);
            try {
                if (typedArray.hasValue(R.styleable.ProgressCircle_color)) {
                    setColor(typedArray.getColor(R.styleable.ProgressCircle_color, WHITE));
                }

                if (typedArray.hasValue(R.styleable.ProgressCircle_progress)) {
                    setProgress(typedArray.getFloat(R.styleable.ProgressCircle_progress, 0));
                }
            } finally {
                typedArray.recycle();
            }
        }
    }

    public final void drawProgress(Canvas canvas) {
        // Paint is reset on each draw so the clear mode left by the last pass does not carry into
        // the first fill.
        paint.reset();
        outlinePath.reset();
        progressPath.reset();

        // define the outline path
        outlinePath.setFillType(Path.FillType.EVEN_ODD);
        PointF lastPoint = outline[0];
        outlinePath.moveTo(lastPoint.x, lastPoint.y);
        for (int i = 1; i < outline.length; i++) {
            lastPoint = outline[i];
            outlinePath.lineTo(lastPoint.x, lastPoint.y);
        }
        outlinePath.close();

        // define the progress path
        progressPath.setFillType(Path.FillType.EVEN_ODD);
        final PointF firstPoint = progressPoints[0];
        progressPath.moveTo(firstPoint.x, firstPoint.y);
        for (int i = 1; i < progressPointCount; i++) {
            final PointF point = progressPoints[i];
            progressPath.lineTo(point.x, point.y);
        }
        progressPath.lineTo(firstPoint.x, firstPoint.y);
        progressPath.close();

        // The offscreen layer limits the clear mode to pixels this method drew, so erasing does
        // not reach what lies under the view; restoreToCount composites it back.
        final int saveCount = canvas.saveLayer(outerBounds, null, Canvas.ALL_SAVE_FLAG);

        // draw the circle and clear the inside
        paint.setColor(getColor());
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setXfermode(null);
        canvas.drawOval(outerBounds, paint);
        paint.setXfermode(CLEAR_MODE);
        canvas.drawPath(outlinePath, paint);
        canvas.drawOval(innerBounds, paint);

        // draw the caps
        paint.setXfermode(null);
        // Caps are painted after the notch is cleared so the ring ends stay round.
        canvas.drawOval(rightCap, paint);
        canvas.drawOval(leftCap, paint);

        // clear the progress
        paint.setXfermode(CLEAR_MODE);
        // Erasing the progress polygon last also removes any cap that lies in the unreached part.
        canvas.drawPath(progressPath, paint);

        canvas.restoreToCount(saveCount);
    }

    public int getColor() {
        return color;
    }

    public float getProgress() {
        return progress;
    }

    @Override
    public void onDraw(Canvas canvas) {
        int height = canvas.getHeight();
        int width = canvas.getWidth();
        setDrawingCacheEnabled(true);
        // The polygon uses the canvas size while the ring geometry uses the size from
        // onSizeChanged, and drawing needs that geometry to exist.
        updateProgressPoints(width, height);
        drawProgress(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout(w, h);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setProgress(float progress) {
        if (progress < 0) {
            progress = 0;
        }

        // Values above 1 become 1 and below 0 become 0; postInvalidate schedules a redraw and may
        // be called off the UI thread.
        this.progress = progress > 1 ? 1 : progress;
        postInvalidate();
    }
}
