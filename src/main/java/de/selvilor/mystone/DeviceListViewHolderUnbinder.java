/*
 * Binds the device name text view of a device list row holder and clears it again on unbind. The
 * holder is kept so unbind can null its field, and a second unbind throws IllegalStateException.
 */
package de.selvilor.mystone;

import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

public class DeviceListViewHolderUnbinder implements Unbinder
{
    public DeviceListAdapter.ViewHolder viewHolder;

    public DeviceListViewHolderUnbinder(DeviceListAdapter.ViewHolder target, Finder finder, Object source)
    {
        this.viewHolder = target;

        target.deviceNameView = finder.findRequiredViewAsType(source, R.id.device_name, "field 'deviceNameView'", TextView.class);
    }

    @Override public void unbind()
    {
        DeviceListAdapter.ViewHolder target = viewHolder;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.deviceNameView = null;

        viewHolder = null;
    }
}
