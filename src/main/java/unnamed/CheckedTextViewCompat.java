/*
 * Exposes static helpers that set a CheckedTextView's check-mark tint list and tint mode and read
 * its check-mark drawable. Each public method forwards to a nested holder class, whose method
 * calls the matching CheckedTextView method directly with the same arguments.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.CheckedTextView;

public abstract class CheckedTextViewCompat {

    public static void setCheckMarkTintList(CheckedTextView checkedTextView, ColorStateList tint) {
        CheckMarkTintApi.setCheckMarkTintList(checkedTextView, tint);
    }

    public static void setCheckMarkTintMode(CheckedTextView checkedTextView, PorterDuff.Mode tintMode) {
        CheckMarkTintApi.setCheckMarkTintMode(checkedTextView, tintMode);
    }

    public static Drawable getCheckMarkDrawable(CheckedTextView checkedTextView) {
        return CheckMarkDrawableApi.getCheckMarkDrawable(checkedTextView);
    }

    /**
     * Holder for the two tint setters; each passes its argument unchanged to the view.
     */
    public abstract static class CheckMarkTintApi {

        public static void setCheckMarkTintList(CheckedTextView checkedTextView, ColorStateList tintList) {
            checkedTextView.setCheckMarkTintList(tintList);
        }

        public static void setCheckMarkTintMode(CheckedTextView checkedTextView, PorterDuff.Mode tintMode) {
            checkedTextView.setCheckMarkTintMode(tintMode);
        }
    }

    /**
     * Holder for the drawable getter; the drawable comes straight from the view and may be null
     * when no check mark is set.
     */
    public abstract static class CheckMarkDrawableApi {

        public static Drawable getCheckMarkDrawable(CheckedTextView checkedTextView) {
            return checkedTextView.getCheckMarkDrawable();
        }
    }
}
