/*
 * Draws a horizontal bar whose right edge moves with a progress value in 0..1 while the left edge,
 * top and bottom stay fixed. onSizeChanged fixes the left edge and vertical extent from the view
 * size. Each onDraw recomputes the right edge from the progress before filling the rectangle, so
 * drawing relies on a size change having happened first.
 */
package de.selvilor.mystone.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import de.selvilor.mystone.R;

public class ProgressHandle extends View {
    public Paint paint;
    public float progress = 0;
    public float top;
    public float bottom;
    public float left;
    public float right;
    public float centerX;
    public int color;

    public ProgressHandle(Context context) {
        super(context);
        initAttributes(null);
    }

    public ProgressHandle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    public ProgressHandle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(attrs);
    }

    public final void updateLayout(int width, int height) {
        this.top = height * 0.114285715f;
        this.bottom = height * 0.53061223f;
        this.centerX = width / 2f;
        // The left edge sits 0.15136877 of the width left of the center, which equals the right
        // edge at progress 0, so an empty bar has zero width.
        this.left = centerX + width * -0.15136877f;
    }

    public final void updateHandlePosition(int width, int height) {
        // offset of the right edge from the center, scaled by the progress
        float offset = (getProgress() * 0.30273753f - 0.15136877f) * width;
        this.right = centerX + offset;
    }

    public final void initAttributes(AttributeSet attrs) {
        // The paint is made here because every constructor calls this before any draw.
        paint = new Paint();

        // read attributes if set
        if (attrs != null) {
            final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressHandle);
            try {
                if (typedArray.hasValue(R.styleable.ProgressHandle_color)) {
                    setColor(typedArray.getColor(R.styleable.ProgressHandle_color, Color.BLACK));
                }

                if (typedArray.hasValue(R.styleable.ProgressHandle_progress)) {
                    setProgress(typedArray.getFloat(R.styleable.ProgressHandle_progress, 0));
                }
            } finally {
                typedArray.recycle();
            }
        }
    }

    public final void drawHandle(Canvas canvas) {
        paint.setColor(getColor());
        canvas.drawRect(left, top, right, bottom, paint);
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
        updateHandlePosition(width, height);
        drawHandle(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateLayout(w, h);
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Neither color setter requests a redraw, so a new color shows on the next invalidate.
     */
    public void setColorResource(int resId) {
        this.color = ContextCompat.getColor(getContext(), resId);
    }

    public void setProgress(float progress) {
        if (progress < 0) {
            progress = 0;
        }

        this.progress = progress > 1 ? 1 : progress;
        postInvalidate();
    }
}
