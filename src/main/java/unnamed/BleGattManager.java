/*
 * Finds BLE devices by scanning advertisements, connects to them over GATT and runs one read,
 * write or notification request per device at a time, reporting results through inherited status
 * notifications and per-device GattDeviceCallback objects. Scan results go through
 * AdvertisementParser, and a matching device is announced as GOT_DEVICE. The caller then calls
 * connect, which records the address in connectingAddresses and the GATT in gatts. After a
 * successful connection, services are discovered and communicationService picks the device
 * callback, and the GATT moves from gatts to callbacksByGatt. Every connection shares
 * gattCallback, which clears busy flags and forwards each event to the callback registered for its
 * GATT.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import de.selvilor.mystone.comm.CommunicationService;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * Tracks BLE scanning and GATT connections. Only one request per device address may be in flight:
 * busyAddresses is set when a request is issued and cleared by the matching read or write
 * callback, or at once when the request fails to start.
 */
public class BleGattManager
        extends StatusNotifier
{
    public static final String TAG = "BleGattManager";

    /**
     * Only leScanCallback reads this; the service UUID list advertised by a device must equal
     * these two values element by element.
     */
    public static final int[] ADVERTISED_SERVICE_UUIDS = new int[] {6159, 6154};

    public BluetoothAdapter bluetoothAdapter = null;
    public CommunicationService communicationService = null;

    /**
     * The same callback instance goes to both startLeScan and stopLeScan, because stopLeScan stops
     * only the scan that was started with that instance.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] ad) {
            // A device counts only if a service UUID structure of type 3 lists exactly
            // ADVERTISED_SERVICE_UUIDS, in the same order. Each matching structure notifies
            // GOT_DEVICE, so one advertisement can report the same device more than once.
            if (device != null) {
                // The raw advertisement bytes are split into typed structures, and only
                // ServiceUuidStructure entries are examined.
                ArrayList<AdStructure> data = AdvertisementParser.parse(ad);
                for (int k = 0; k < data.size(); ++k) {
                    AdStructure part = data.get(k);
                    if (part instanceof ServiceUuidStructure) {
                        ServiceUuidStructure uuidStructure = (ServiceUuidStructure) part;
                        if (uuidStructure.getType() == 3 && Arrays.equals(ADVERTISED_SERVICE_UUIDS, uuidStructure.getUuids()))
                            notifyDeviceStatus(BleEvent.GOT_DEVICE, device);
                    }
                }
            } else {
                Log.e(TAG, "No device in scan result");
            }
        }
    };

    /**
     * Holds GATTs from connect until their services are discovered and a device callback is found,
     * or until they are closed; closeAll closes whatever is still here.
     */
    public ArrayList<BluetoothGatt> gatts = new ArrayList<>();
    /**
     * Holds GATTs that have a device callback. Forwarded events reach a device only once it is
     * here, so events that arrive before successful service discovery are not passed on.
     */
    public HashMap<BluetoothGatt, GattDeviceCallback> callbacksByGatt = new HashMap<>();
    /**
     * Addresses for which connect was called and no connection state change has arrived yet;
     * connect ignores an address already in this set.
     */
    public HashSet<String> connectingAddresses = new HashSet<>();
    /**
     * Keyed by device address rather than by GATT, so the busy state is tracked per device.
     */
    public HashSet<String> busyAddresses = new HashSet<>();

    /**
     * Every connection shares this callback, so each handler finds the device's callback by
     * looking up the gatt argument in callbacksByGatt.
     */
    public BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic chara) {
            super.onCharacteristicChanged(gatt, chara);
            GattDeviceCallback callbacks = callbacksByGatt.get(gatt);
            if (callbacks != null)
                callbacks.onCharacteristicChanged(chara);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic chara, int status) {
            // The busy flag is cleared before the event is forwarded, so the device callback can
            // issue its next request from inside onCharacteristicRead without checkNotBusy
            // throwing.
            busyAddresses.remove(gatt.getDevice().getAddress());
            super.onCharacteristicRead(gatt, chara, status);
            GattDeviceCallback callbacks = callbacksByGatt.get(gatt);
            if (callbacks != null)
                callbacks.onCharacteristicRead(chara, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic chara, int status) {
            busyAddresses.remove(gatt.getDevice().getAddress());
            super.onCharacteristicWrite(gatt, chara, status);
            GattDeviceCallback callbacks = callbacksByGatt.get(gatt);
            if (callbacks != null)
                callbacks.onCharacteristicWrite(chara, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            // Any state change, success or failure, ends the connecting phase, so a later connect
            // to the same address is accepted.
            connectingAddresses.remove(gatt.getDevice().getAddress());

            GattDeviceCallback callbacks = callbacksByGatt.get(gatt);
            if (callbacks != null)
                callbacks.onConnectionStateChange(status, newState);

            // A non-success status closes the GATT with CONNECTION_FAILURE, whatever newState
            // says.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED: {
                        // A false result means discovery did not start, so onServicesDiscovered
                        // cannot be relied on to follow and the GATT is closed as failed.
                        if (!gatt.discoverServices()) {
                            notifyConnectionFailed(gatt);
                        }
                    } break;
                    case BluetoothProfile.STATE_DISCONNECTED: {
                        // A clean disconnect drops the GATT from both collections, closes it and
                        // clears its busy flag.
                        disconnectGatt(gatt);
                    } break;
                }
            } else {
                notifyConnectionFailed(gatt);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            busyAddresses.remove(gatt.getDevice().getAddress());
            super.onDescriptorRead(gatt, descriptor, status);
            GattDeviceCallback callbacks = callbacksByGatt.get(gatt);
            if (callbacks != null)
                callbacks.onDescriptorRead(descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            busyAddresses.remove(gatt.getDevice().getAddress());
            super.onDescriptorWrite(gatt, descriptor, status);
            GattDeviceCallback callbacks = callbacksByGatt.get(gatt);
            if (callbacks != null)
                callbacks.onDescriptorWrite(descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            GattDeviceCallback callbacks = callbacksByGatt.get(gatt);
            if (callbacks != null)
                callbacks.onReadRemoteRssi(rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            GattDeviceCallback callbacks = callbacksByGatt.get(gatt);
            if (callbacks != null)
                callbacks.onReliableWriteCompleted(status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // communicationService decides which device this GATT belongs to. On a match, the
                // GATT stops being tracked in gatts and is tracked in callbacksByGatt instead.
                GattDeviceCallback callback = communicationService.findDeviceCallback(gatt);
                if (callback != null) {
                    callbacksByGatt.put(gatt, callback);
                    gatts.remove(gatt);
                } else {
                    // Connected devices that no device callback claims, or whose discovery failed,
                    // are closed with UNKNOWN_DEVICE.
                    notifyUnknownDevice(gatt);
                }
            } else {
                notifyUnknownDevice(gatt);
            }
        }
    };

    /**
     * Each failed capability check notifies a status and returns early. In all three early returns
     * bluetoothAdapter stays null, so startScan and stopScan then do nothing.
     */
    public BleGattManager(CommunicationService communicationService, Handler handler) {
        super(handler);

        this.communicationService = communicationService;

        if (!this.communicationService.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE)) {
            notifyStatus(BleEvent.BLUETOOTH_BLE_NOT_SUPPORTED);
            return;
        }

        BluetoothManager bluetoothManager =
                (BluetoothManager) this.communicationService.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            notifyStatus(BleEvent.BLUETOOTH_NOT_SUPPORTED);
            return;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            notifyStatus(BleEvent.BLUETOOTH_NOT_SUPPORTED);
            return;
        }

        // A disabled adapter is only reported; the adapter is still kept, and construction
        // completes.
        if (!bluetoothAdapter.isEnabled()) {
            notifyStatus(BleEvent.BLUETOOTH_DISABLED);
        }
    }

    public void connect(BluetoothDevice device) {

        // Ignore multiple connections to the same device
        if (connectingAddresses.contains(device.getAddress()))
            return;

        connectingAddresses.add(device.getAddress());

        // Passing false for autoConnect asks for a direct connection. The outcome arrives later in
        // gattCallback.onConnectionStateChange.
        gatts.add(device.connectGatt(communicationService, false, gattCallback));
    }

    /**
     * Used both for a non-success connection status and for a failed start of service discovery.
     */
    public void notifyConnectionFailed(BluetoothGatt gatt) {
        closeWithStatus(gatt, BleEvent.CONNECTION_FAILURE);
    }

    public void disconnectGatt(BluetoothGatt gatt)
    {
        gatts.remove(gatt);
        callbacksByGatt.remove(gatt);
        gatt.disconnect();
        gatt.close();
        busyAddresses.remove(gatt.getDevice().getAddress());
    }

    /**
     * Enabling takes two steps: the local notification flag is set, then the client configuration
     * descriptor is written to the device. The address stays busy until onDescriptorWrite, and any
     * RuntimeException along the way is reported through onRequestFailed with the caller's slot.
     */
    public void enableNotification(BluetoothGatt gatt, int slot, boolean enable, UUID service, UUID characteristic)
    {
        // The callbacks are looked up before any step that can throw, so a failure can still be
        // reported; if the GATT has no registered callback, the failure is only unmarked and not
        // reported.
        GattDeviceCallback callbacks = callbacksByGatt.get(gatt);
        // This check sits outside the try, so a busy device makes the exception reach the caller
        // instead of onRequestFailed.
        checkNotBusy(gatt);
        busyAddresses.add(gatt.getDevice().getAddress());
        try {
            BluetoothGattCharacteristic chara = findCharacteristic(gatt, service, characteristic);
            if (!gatt.setCharacteristicNotification(chara, enable))
                throw new RuntimeException("Failed to set Gatt characteristic notification");

            GattValue value = new GattValue(
                    enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

            writeDescriptorValue(gatt, chara, value, GattUuids.Descriptors.CLIENT_CONFIG);
        } catch (RuntimeException e) {
            busyAddresses.remove(gatt.getDevice().getAddress());
            if (callbacks != null)
                callbacks.onRequestFailed(slot, e.getMessage());
        }
    }

    /**
     * The message points to isBusy, which runs the same test without throwing.
     */
    public final void checkNotBusy(BluetoothGatt gatt) {
        if (busyAddresses.contains(gatt.getDevice().getAddress()))
            throw new RuntimeException("Bluetooth is busy, call isBusy to check it beforehand.");
    }

    /**
     * Serves CONNECTION_FAILURE and UNKNOWN_DEVICE. Listeners are notified before the GATT is
     * closed, and the address is removed from connectingAddresses so the device can be connected
     * again.
     */
    public final void closeWithStatus(BluetoothGatt gatt, BleEvent status)
    {
        gatts.remove(gatt);
        callbacksByGatt.remove(gatt);
        notifyDeviceStatus(status, gatt.getDevice());
        gatt.close();
        connectingAddresses.remove(gatt.getDevice().getAddress());
    }

    /**
     * Throws instead of returning null, so the request methods turn a missing service or
     * characteristic into an onRequestFailed report through their catch blocks.
     */
    public final BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID service, UUID characteristic) {
        BluetoothGattService srv = gatt.getService(service);
        if (srv == null)
            throw new RuntimeException("Gatt service not found");

        BluetoothGattCharacteristic chara = srv.getCharacteristic(characteristic);
        if (chara == null)
            throw new RuntimeException("Gatt characteristic not found");

        return chara;
    }

    /**
     * Like findCharacteristic, it throws on a missing descriptor so that callers handle it in the
     * same catch block.
     */
    public final BluetoothGattDescriptor findDescriptor(BluetoothGattCharacteristic characteristic, UUID descriptor) {
        BluetoothGattDescriptor desc = characteristic.getDescriptor(descriptor);
        if (desc == null)
            throw new RuntimeException("Gatt descriptor in Gatt characteristic not found");

        return desc;
    }

    public boolean isBusy(BluetoothGatt gatt) {
        return busyAddresses.contains(gatt.getDevice().getAddress());
    }

    /**
     * The value arrives later in onCharacteristicRead, which clears the busy flag. Only a failure
     * to start the read is reported here.
     */
    public void readCharacteristic(BluetoothGatt gatt, int slot, UUID service, UUID characteristic)
    {
        GattDeviceCallback callbacks = callbacksByGatt.get(gatt);
        checkNotBusy(gatt);
        busyAddresses.add(gatt.getDevice().getAddress());
        try {
            BluetoothGattCharacteristic chara = findCharacteristic(gatt, service, characteristic);
            if (!gatt.readCharacteristic(chara))
                throw new RuntimeException("Failed to initiate reading Gatt characteristic");

        } catch (RuntimeException e) {
            busyAddresses.remove(gatt.getDevice().getAddress());
            if (callbacks != null)
                callbacks.onRequestFailed(slot, e.getMessage());
        }
    }

    /**
     * The result comes back through onDescriptorRead, which clears the busy flag.
     */
    public void readDescriptor(BluetoothGatt gatt, int slot, UUID service, UUID characteristic, UUID descriptor)
    {
        GattDeviceCallback callbacks = callbacksByGatt.get(gatt);
        checkNotBusy(gatt);
        busyAddresses.add(gatt.getDevice().getAddress());
        try {
            BluetoothGattCharacteristic chara = findCharacteristic(gatt, service, characteristic);
            BluetoothGattDescriptor desc = findDescriptor(chara, descriptor);
            if (!gatt.readDescriptor(desc))
                throw new RuntimeException("Failed to initiate reading Gatt characteristic");

        } catch (RuntimeException e) {
            busyAddresses.remove(gatt.getDevice().getAddress());
            if (callbacks != null)
                callbacks.onRequestFailed(slot, e.getMessage());
        }
    }

    public void closeAll() {
        // The scan is stopped first, so no further GOT_DEVICE notifications are sent while
        // connections are closed.
        stopScan();
        // Closes the GATTs still in gatts and those moved to callbacksByGatt.
        for (BluetoothGatt gatt: gatts) {
            gatt.close();
        }
        for (BluetoothGatt gatt: callbacksByGatt.keySet()) {
            gatt.close();
        }
    }

    /**
     * Does nothing when the constructor found no usable adapter.
     */
    public void startScan() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    public void stopScan() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Called when service discovery fails or communicationService has no callback for the GATT.
     */
    public void notifyUnknownDevice(BluetoothGatt gatt) {
        closeWithStatus(gatt, BleEvent.UNKNOWN_DEVICE);
    }

    /**
     * The value is applied to the local characteristic object first, and only then is the write
     * sent. onCharacteristicWrite clears the busy flag once the device answers.
     */
    public void writeCharacteristic(BluetoothGatt gatt, int slot, GattValue value, UUID service, UUID characteristic)
    {
        GattDeviceCallback callbacks = callbacksByGatt.get(gatt);
        checkNotBusy(gatt);
        busyAddresses.add(gatt.getDevice().getAddress());
        try {
            BluetoothGattCharacteristic chara = findCharacteristic(gatt, service, characteristic);
            if (!value.applyToCharacteristic(chara))
                throw new RuntimeException("Failed to set Gatt characteristic value");

            if (!gatt.writeCharacteristic(chara))
                throw new RuntimeException("Failed to initiate writing Gatt characteristic");

        } catch (RuntimeException e) {
            busyAddresses.remove(gatt.getDevice().getAddress());
            if (callbacks != null)
                callbacks.onRequestFailed(slot, e.getMessage());
        }
    }

    /**
     * The descriptor lookup, value and write all go through writeDescriptorValue. Its
     * RuntimeException is caught here, which clears the busy flag and reports the slot.
     */
    public void writeDescriptor(BluetoothGatt gatt, int slot, GattValue value, UUID service, UUID characteristic, UUID descriptor)
    {
        GattDeviceCallback callbacks = callbacksByGatt.get(gatt);
        checkNotBusy(gatt);
        busyAddresses.add(gatt.getDevice().getAddress());
        try {
            BluetoothGattCharacteristic chara = findCharacteristic(gatt, service, characteristic);
            writeDescriptorValue(gatt, chara, value, descriptor);

        } catch (RuntimeException e) {
            busyAddresses.remove(gatt.getDevice().getAddress());
            if (callbacks != null)
                callbacks.onRequestFailed(slot, e.getMessage());
        }
    }

    /**
     * Throws RuntimeException when the descriptor is missing, the value cannot be applied or the
     * write does not start. It neither marks nor clears the busy flag, which is left to its two
     * callers.
     */
    public final void writeDescriptorValue(
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic,
            GattValue value, UUID descriptor)
    {
        BluetoothGattDescriptor desc = findDescriptor(characteristic, descriptor);
        boolean setValueSuccess;
        try {
            setValueSuccess = value.applyToDescriptor(desc);
        } catch (InvalidParameterException e) {
            setValueSuccess = false;
        }

        if (!setValueSuccess)
            throw new RuntimeException("Failed to set Gatt descriptor value");

        if (!gatt.writeDescriptor(desc))
            throw new RuntimeException("Failed to initiate writing Gatt descriptor");
    }
}
