/*
 * List adapter that shows discovered Bluetooth devices, one listitem_device row each. Callers can
 * add devices without duplicates, clear them, or keep only one address. Each row's ViewHolder is
 * made once per inflated view, kept in the view's tag and rebound on recycling. bindDevice shows
 * the name without its first "myStone_" and marks the device whose address matches
 * TreatmentActivity.deviceAddress.
 */
package de.selvilor.mystone;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

public class DeviceListAdapter extends BaseAdapter {
    public ArrayList<BluetoothDevice> devices = new ArrayList<>();
    public LayoutInflater inflater;

    public DeviceListAdapter(Activity context) {
        this.inflater = context.getLayoutInflater();
    }

    /**
     * Duplicates, judged by equals, are refused with false, so the caller learns whether the list
     * grew.
     */
    public boolean addDevice(BluetoothDevice device) {
        if (devices.contains(device)) {
            return false;
        }

        devices.add(device);
        return true;
    }

    public void clearDevices() {
        devices.clear();
        devices = new ArrayList<>();
    }

    // Keeps only the device with the given address and returns how many entries were removed.
    public int removeOtherDevices(String deviceAddress) {
        int removed = 0;
        if (devices == null || deviceAddress == null) {
            return removed;
        }

        // Marking entries with null first and removing them afterwards keeps indices stable during
        // this loop. Example: keeping A in [A, B, C] nulls B and C, the while loop removes two
        // nulls, and the method returns 2. Nulls already in the list are removed and counted too.
        for (int i = 0; i < devices.size(); ++i) {
            BluetoothDevice device = devices.get(i);
            if (device != null && !device.getAddress().equals(deviceAddress)) {
                devices.set(i, null);
            }
        }

        while (devices.contains(null)) {
            devices.remove(null);
            ++removed;
        }

        return removed;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so ids follow positions rather than devices.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated and given a holder; a recycled row reuses the holder stored in its
        // tag.
        if (view == null) {
            view = inflater.inflate(R.layout.listitem_device, viewGroup, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        holder.bindDevice(devices.get(position));

        return view;
    }

    public static class ViewHolder {
        @BindView(R.id.device_name) public TextView deviceNameView;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }

        public void bindDevice(BluetoothDevice item) {
            String name = item.getName();
            // A null or empty name clears the text a recycled row may hold, and returns.
            if(name != null && name.length() > 0) {
                name = name.replaceFirst("myStone_", "");
            } else {
                deviceNameView.setText(null);
                return;
            }

            // Example: "myStone_Alpha" whose address equals TreatmentActivity.deviceAddress shows
            // as "Alpha ✓", while any other device shows just "Alpha".
            if (TreatmentActivity.deviceAddress != null && item.getAddress().equals(TreatmentActivity.deviceAddress)) {
                name = name + " \u2713";
                deviceNameView.setText(name);
            } else {
                deviceNameView.setText(name);
            }
        }
    }
}
