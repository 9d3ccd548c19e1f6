/*
 * ButterKnife view binder for DeviceListAdapter.ViewHolder: bind hands the holder, finder and
 * source to a new DeviceListViewHolderUnbinder and returns it.
 */
package de.selvilor.mystone;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class DeviceListAdapter$ViewHolder_ViewBinder implements ViewBinder<DeviceListAdapter.ViewHolder> {
  @Override
  public Unbinder bind(Finder finder, DeviceListAdapter.ViewHolder target, Object source) {
    return new DeviceListViewHolderUnbinder(target, finder, source);
  }
}
