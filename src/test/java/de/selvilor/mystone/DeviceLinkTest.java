package de.selvilor.mystone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import de.selvilor.mystone.comm.CommunicationService;
import de.selvilor.mystone.host.Host;
import de.selvilor.mystone.host.TreatmentDevice;

import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.BatteryCapability;
import unnamed.BleGattManager;
import unnamed.DeviceConnection;
import unnamed.DeviceNameEvent;
import unnamed.EventDispatcher;
import unnamed.EventSink;
import unnamed.EventType;
import unnamed.FirmwareVersionEvent;
import unnamed.GattUuids;
import unnamed.GattValue;
import unnamed.MotionConfigEvent;
import unnamed.ProgramCode;
import unnamed.ProgramInfo;
import unnamed.ResponseHandlers;
import unnamed.SerialNumberEvent;
import unnamed.SoundConfigEvent;
import unnamed.StoneKeyCipher;
import unnamed.SystemInfoCode;

/**
 * Finding, connecting and talking to the device.
 */
public class DeviceLinkTest extends AppTestBase {

    public String deviceRow(TreatmentActivity activity, int position) {
        View row = activity.deviceListAdapter.getView(position, null, activity.mDeviceList);
        return ((TextView) row.findViewById(R.id.device_name)).getText().toString();
    }

    @Test
    public void scanListsEachAdvertisingDeviceOnceWithoutPrefix() {
        TreatmentActivity activity = treatment();
        device.advertise(device.advertisement());
        device.advertise(device.advertisement());
        Host.settle();
        assertEquals(1, activity.deviceListAdapter.getCount());
        assertEquals("Stone01", deviceRow(activity, 0));

        TreatmentDevice other = new TreatmentDevice(app, "C0:FF:EE:00:00:02", "Other");
        other.advertise(new byte[] {3, 0x03, 0x0d, 0x18});
        other.advertise(new byte[] {5, 0x02, 0x0f, 0x18, 0x0a, 0x18});
        other.advertise(new byte[] {9, 0x03, 0x0f, 0x18});
        Host.settle();
        assertEquals(1, activity.deviceListAdapter.getCount());

        activity.deviceListAdapter.addDevice(adapter().getRemoteDevice("C0:FF:EE:00:00:03"));
        View row = activity.deviceListAdapter.getView(0, null, activity.mDeviceList);
        activity.deviceListAdapter.getView(1, row, activity.mDeviceList);
        assertEquals("", ((TextView) row.findViewById(R.id.device_name)).getText().toString());
    }

    @Test
    public void tapConnectsAndKeepsOnlyThatDevice() {
        TreatmentActivity activity = treatment();
        new TreatmentDevice(app, "C0:FF:EE:00:00:02", "Stone02").advertise(device.advertisement());
        device.advertise(device.advertisement());
        Host.settle();
        assertEquals(2, activity.deviceListAdapter.getCount());

        activity.mDeviceList.performItemClick(null, 1, 1);
        Host.settle();
        assertSame(activity.activeConnection, TreatmentActivity.getActiveConnection());
        assertEquals("C0:FF:EE:00:00:01", TreatmentActivity.deviceAddress);
        assertEquals(1, activity.deviceListAdapter.getCount());
        assertEquals("Stone01 \u2713", deviceRow(activity, 0));
        assertEquals("Stone01 80%", activity.mDeviceHandleText.getText().toString());
    }

    @Test
    public void droppedLinkClearsConnectionAndCheckMark() {
        TreatmentActivity activity = connected();
        shadowOf(device.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        Host.settle();
        assertNull(TreatmentActivity.getActiveConnection());
        assertEquals("Stone01", deviceRow(activity, 0));
        assertEquals(getString(R.string.no_device), activity.mDeviceHandleText.getText().toString());
    }

    @Test
    public void deviceWithoutServiceIsClosedAsUnknown() {
        device.offersService = false;
        TreatmentActivity activity = connected();
        assertNull(TreatmentActivity.getActiveConnection());
        assertTrue(shadowOf(device.gatt).isClosed());
        assertEquals(getString(R.string.unknown_device), toast());
    }

    @Test
    public void failedLinkIsTold() {
        connected();
        shadowOf(device.device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        Host.settle();
        assertEquals(getString(R.string.connection_failed), toast());
        assertNull(TreatmentActivity.getActiveConnection());
    }

    @Test
    public void bluetoothOffOrMissingLeIsTold() {
        shadowOf(adapter()).setEnabled(false);
        treatment();
        assertEquals(getString(R.string.bluetooth_disabled), toast());

        Host.prepare(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        treatment();
        assertEquals(getString(R.string.ble_not_supported), toast());
    }

    @Test
    public void batteryChargingAndErrorsReachTheScreen() {
        device.battery = 42;
        device.charging = true;
        TreatmentActivity activity = connected();
        assertEquals("Stone01 42% (charging)", activity.mDeviceHandleText.getText().toString());
        assertEquals(0.42f, activity.mDeviceHandleProgress.getProgress(), 0.001f);

        device.reportError(2);
        Host.settle();
        assertEquals("The battery is empty.", toast());
    }

    @Test
    public void busyGattRequeuesCommandsAndUnbindShutsDown() throws InterruptedException {
        connected();
        CommunicationService service = Host.service.get();
        DeviceConnection connection = TreatmentActivity.getActiveConnection();
        int before = device.received.size();
        service.controller.busyAddresses.add(device.device.getAddress());
        connection.readSerialNumber();
        shadowOf(service.looper).runOneTask();
        assertEquals(before, device.received.size());
        assertFalse(shadowOf(service.looper).isIdle());
        service.controller.busyAddresses.clear();
        Host.settle();
        assertEquals(SystemInfoCode.SERIAL_NUMBER, device.received.get(before)[0]);

        assertEquals(CommunicationService.Command.INVALID, CommunicationService.Command.fromOrdinal(12));
        Message unknown = service.commandHandler.obtainMessage(40);
        unknown.sendToTarget();
        Host.settle();

        service.startScan();
        Host.settle();
        assertFalse(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        Host.service.unbind();
        service.looper.getThread().join(5000);
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        assertTrue(shadowOf(device.gatt).isClosed());
        assertTrue(service.unbound);

        CommunicationService uninitialized = Robolectric.buildService(CommunicationService.class).create().get();
        uninitialized.onBind(null);
        uninitialized.onUnbind(null);
        assertTrue(uninitialized.unbound);
    }

    @Test
    public void requestThatFailsToStartFreesTheDevice() {
        connected();
        BleGattManager manager = Host.service.get().controller;
        UUID missing = UUID.randomUUID();
        manager.readCharacteristic(device.gatt, 0, GattUuids.SERVICE, missing);
        assertFalse(manager.isBusy(device.gatt));
        manager.writeDescriptor(device.gatt, 0, new GattValue(new byte[] {1}), GattUuids.SERVICE, missing, missing);
        assertFalse(manager.isBusy(device.gatt));

        BluetoothGatt pending = adapter().getRemoteDevice("C0:FF:EE:00:00:04").connectGatt(app, false, manager.gattCallback);
        manager.readDescriptor(pending, 0, GattUuids.SERVICE, missing, missing);
        assertFalse(manager.isBusy(pending));
    }

    /** Collects what the handlers put on the bus and into the sink. */
    public static class Recorder implements EventSink, BatteryCapability {
        public final List<Object> values = new ArrayList<>();

        @Override
        public void publish(EventType type, DeviceConnection.Builder builder) {
            Object value = builder.value;
            if (value instanceof ProgramInfo) {
                ProgramInfo info = (ProgramInfo) value;
                value = info.applicationId + "/" + info.stepCount + "/" + info.remainingRuntime + "/" + info.getProgram();
            }
            values.add(type + "=" + value);
        }

        @Subscribe public void on(SerialNumberEvent e) { values.add("serial=" + e.getSerial()); }
        @Subscribe public void on(FirmwareVersionEvent e) { values.add("firmware=" + e.getVersion()); }
        @Subscribe public void on(DeviceNameEvent e) { values.add("name=" + e.getName()); }
        @Subscribe public void on(SoundConfigEvent e) { values.add("sound" + e.getConfigType() + "=" + e.isEnabled()); }
        @Subscribe public void on(MotionConfigEvent e) { values.add("motion=" + e.getShakeIntensity()); }
    }

    public static void dispatch(Recorder recorder, int... frame) {
        byte[] bytes = new byte[frame.length];
        for (int i = 0; i < frame.length; i++) {
            bytes[i] = (byte) frame[i];
        }
        ResponseHandlers.getInstance().getHandler(bytes[0]).dispatch(bytes, null, recorder);
    }

    @Test
    public void handlersTurnFramesIntoEventsAndValues() {
        Recorder recorder = new Recorder();
        EventDispatcher.register(recorder);
        dispatch(recorder, 0x20, 1, 2, 10, 11, 0xff, 0, 9);
        dispatch(recorder, 0x21, 1, 10, 16, 3);
        dispatch(recorder, 0x52, 'S', 't', 0, 'x', 0, 0);
        dispatch(recorder, 0x50, 1, 0, 0);
        dispatch(recorder, 0x50, 2, 1, 1);
        dispatch(recorder, 0x50, 7, 1, 1);
        dispatch(recorder, 0x51, 2, 70, 20);
        dispatch(recorder, 0x51, 9, 9, 9);
        dispatch(recorder, 0x10, 1);
        dispatch(recorder, 0x11, 55);
        dispatch(recorder, 0x3f, 4);
        dispatch(recorder, 0x33, 1, 1, 0x01, 0x2c, 3);
        dispatch(recorder, 0x33, 1, 1, 0x01);
        EventDispatcher.unregister(recorder);
        assertEquals(Arrays.asList("serial=01020a0bff00", "firmware=1.a.10", "name=St\u0000x", "sound1=false", "sound2=true",
                "motion=2", "motion=1", "MM_WELLE_CHARGER_STATUS=true", "MM_WELLE_BATTERY_LEVEL=55", "APPLICATION_ERROR=4",
                "MM_WELLE_EMITTER_STATUS=1/1/300/3"), recorder.values);
    }

    @Test
    public void cipherRoundTripsOnlyUnderTheSameName() {
        StoneKeyCipher cipher = StoneKeyCipher.getInstance();
        byte[] block = {ProgramCode.INFO, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        for (int i = 0; i < 20; i++) {
            byte[] sent = cipher.encrypt(block, "myStone_Stone01");
            assertEquals(20, sent.length);
            assertFalse(Arrays.equals(block, Arrays.copyOf(sent, 16)));
            assertArrayEquals(block, cipher.decrypt(sent, "Stone01"));
            assertNotEquals(Arrays.toString(block), Arrays.toString(cipher.decrypt(sent, "myStone_Other")));
        }
        assertEquals(16, cipher.deriveSeedHash(571).length);
        String longName = "myStone_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        assertArrayEquals(block, cipher.decrypt(cipher.encrypt(block, longName), longName));
        try {
            StoneKeyCipher.encryptBlock(new byte[5], new byte[16]);
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getCause() instanceof InvalidKeyException);
        }
    }

    public BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public String getString(int id) {
        return app.getString(id);
    }
}
