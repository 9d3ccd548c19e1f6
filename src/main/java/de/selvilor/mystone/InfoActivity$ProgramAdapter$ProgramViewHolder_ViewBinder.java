/*
 * ButterKnife view binder for InfoActivity.ProgramAdapter.ProgramViewHolder: bind returns a new
 * InfoProgramViewHolderUnbinder built from the holder, finder and source.
 */
package de.selvilor.mystone;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class InfoActivity$ProgramAdapter$ProgramViewHolder_ViewBinder implements ViewBinder<InfoActivity.ProgramAdapter.ProgramViewHolder> {
  @Override
  public Unbinder bind(Finder finder, InfoActivity.ProgramAdapter.ProgramViewHolder target,
      Object source) {
    return new InfoProgramViewHolderUnbinder(target, finder, source);
  }
}
