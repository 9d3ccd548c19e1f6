/*
 * Looks up the program pager and its circle page indicator in the source and stores them on an
 * InfoActivity. Unbind nulls both fields and drops the target.
 */
package de.selvilor.mystone;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.viewpagerindicator.CirclePageIndicator;

public class InfoActivityUnbinder implements Unbinder
{
    public InfoActivity target;

    public InfoActivityUnbinder(InfoActivity target, Finder finder, Object source)
    {
        this.target = target;

        target.mProgramList = finder.findRequiredViewAsType(source, R.id.program_list, "field 'mProgramList'", ViewPager.class);
        target.mProgramIndicator = finder.findRequiredViewAsType(source, R.id.program_indicator, "field 'mProgramIndicator'", CirclePageIndicator.class);
    }

    @Override public void unbind()
    {
        InfoActivity target = this.target;
        // A null target means unbind already ran once, so a repeated call fails instead of
        // silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mProgramList = null;
        target.mProgramIndicator = null;
        this.target = null;
    }
}
