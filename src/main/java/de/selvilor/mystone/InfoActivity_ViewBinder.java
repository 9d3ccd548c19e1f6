/*
 * ButterKnife view binder for InfoActivity: bind returns a new InfoActivityUnbinder made from the
 * activity, finder and source.
 */
package de.selvilor.mystone;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class InfoActivity_ViewBinder implements ViewBinder<InfoActivity> {
  @Override
  public Unbinder bind(Finder finder, InfoActivity target, Object source) {
    return new InfoActivityUnbinder(target, finder, source);
  }
}
