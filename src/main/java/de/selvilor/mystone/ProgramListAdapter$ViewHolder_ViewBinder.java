/*
 * ButterKnife view binder for ProgramListAdapter.ViewHolder: bind returns a new
 * ProgramListViewHolderUnbinder made from the holder, finder and source.
 */
package de.selvilor.mystone;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ProgramListAdapter$ViewHolder_ViewBinder implements ViewBinder<ProgramListAdapter.ViewHolder> {
  @Override
  public Unbinder bind(Finder finder, ProgramListAdapter.ViewHolder target, Object source) {
    return new ProgramListViewHolderUnbinder(target, finder, source);
  }
}
