/*
 * Binds the four text and image views of a program page holder and wires the back arrow and select
 * button to the holder's onClickBack and onSelectClicked. The clickable views are kept in their
 * own fields because unbind must detach their listeners, not just forget them. Unbind then nulls
 * the holder fields and the holder reference, so calling it twice throws.
 */
package de.selvilor.mystone;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

public class InfoProgramViewHolderUnbinder implements Unbinder
{
    public InfoActivity.ProgramAdapter.ProgramViewHolder viewHolder;

    public InfoProgramViewHolderUnbinder(InfoActivity.ProgramAdapter.ProgramViewHolder target, Finder finder, Object source)
    {
        this.viewHolder = target;

        target.mTitle = finder.findRequiredViewAsType(source, R.id.program_title, "field 'mTitle'", TextView.class);
        target.mSubtitle = finder.findRequiredViewAsType(source, R.id.program_subtitle, "field 'mSubtitle'", TextView.class);
        target.mInfo = finder.findRequiredViewAsType(source, R.id.program_info, "field 'mInfo'", TextView.class);
        target.mPicture = finder.findRequiredViewAsType(source, R.id.program_image, "field 'mPicture'", ImageView.class);
        // Only a plain View is needed here because the arrow is used for its click listener and is
        // not stored on the holder.
        backArrowView = finder.findRequiredView(source, R.id.back_arrow, "method 'onClickBack'");
        // The debouncing listener drops a click that closely follows another, so a double tap does
        // not run the action twice.
        backArrowView.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v)
            {
                target.onClickBack();
            }
        });
        selectButtonView = finder.findRequiredView(source, R.id.program_select_button, "method 'onSelectClicked'");
        selectButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v)
            {
                target.onSelectClicked();
            }
        });
    }

    public View backArrowView;
    public View selectButtonView;

    @Override public void unbind()
    {
        InfoActivity.ProgramAdapter.ProgramViewHolder target = viewHolder;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mTitle = null;
        target.mSubtitle = null;
        target.mInfo = null;
        target.mPicture = null;

        backArrowView.setOnClickListener(null);
        backArrowView = null;
        selectButtonView.setOnClickListener(null);
        selectButtonView = null;

        viewHolder = null;
    }
}
