/*
 * Binds a program list row's name, subtitle and info button onto its holder and routes info button
 * clicks to onInfoClicked. Unbind clears the holder fields, removes the click listener and drops
 * the holder, after which another unbind throws.
 */
package de.selvilor.mystone;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

public class ProgramListViewHolderUnbinder implements Unbinder
{
    public ProgramListAdapter.ViewHolder viewHolder;

    public ProgramListViewHolderUnbinder(ProgramListAdapter.ViewHolder target, Finder finder, Object source)
    {
        this.viewHolder = target;

        target.programmeName = finder.findRequiredViewAsType(source, R.id.programme_name, "field 'programmeName'", TextView.class);
        target.programmeSubtitle = finder.findRequiredViewAsType(source, R.id.programme_subtitle, "field 'programmeSubtitle'", TextView.class);
        // One lookup serves both the typed button field and the click listener. castView then
        // checks that the found view is a Button before it is stored.
        View view = finder.findRequiredView(source, R.id.info_button, "field 'infoButton' and method 'onInfoClicked'");
        target.infoButton = finder.castView(view, R.id.info_button, "field 'infoButton'", Button.class);
        infoButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override public void doClick(View v)
            {
                target.onInfoClicked();
            }
        });
    }

    public View infoButtonView;

    @Override public void unbind()
    {
        ProgramListAdapter.ViewHolder target = viewHolder;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.programmeName = null;
        target.programmeSubtitle = null;
        target.infoButton = null;

        // Removing the listener breaks the link from the view back to the holder it would call.
        infoButtonView.setOnClickListener(null);
        infoButtonView = null;

        viewHolder = null;
    }
}
