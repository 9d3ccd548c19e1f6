/*
 * Draws a rating bar as a row of star bitmaps. On every size change the view splits its width into
 * one slot per star and scales the filled and empty images to squares of the view height. Each
 * draw paints one image per slot, then lets the stock rating bar draw on top. Drawing depends on a
 * size change having loaded the bitmaps first.
 */
package de.selvilor.mystone.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRatingBar;

import de.selvilor.mystone.R;

public class BoxRatingBar extends AppCompatRatingBar {
    public final Paint paint = new Paint();
    public Bitmap filledStar;
    public Bitmap emptyStar;
    public int starWidth;
    public Resources resources;

    public BoxRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadResources();
    }

    public final void loadStarBitmaps() {
        final int count = getNumStars();
        try {
            // With zero stars the division throws, so the catch gives the single slot the full
            // width; for 500 px and 5 stars each slot is 100 px.
            starWidth = getWidth() / count;
        } catch (Exception e) {
            starWidth = getWidth();
        }

        filledStar = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.star_filled), getHeight(), getHeight(), true);
        emptyStar = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.star_empty), getHeight(), getHeight(), true);
    }

    public final void loadResources() {
        this.resources = getResources();
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        final int count = getNumStars();
        final float rating = getRating();

        float posX = 0;
        for (int i = 0; i < count; i++) {
            // The rating is truncated, so 2.7 fills the first two stars only.
            Bitmap image = ((int) rating) > i ? filledStar : emptyStar;
            canvas.drawBitmap(image, posX, 0, paint);
            canvas.save();
            posX += starWidth;
        }
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        loadStarBitmaps();
    }

    public BoxRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadResources();
    }

    public BoxRatingBar(Context context) {
        super(context);
        loadResources();
    }
}
