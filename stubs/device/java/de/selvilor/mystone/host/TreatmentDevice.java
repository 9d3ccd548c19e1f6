/*
 * Every written frame is decrypted under the device's current Bluetooth name, recorded in received
 * and, unless silent, answered through notify, which encrypts under that same name. A DEVICE_NAME
 * write changes only the name field until the next onConnect applies it. remainingSeconds counts
 * down from startedAt on SystemClock.uptimeMillis, which Host.pass moves forward.
 */
package de.selvilor.mystone.host;

import static org.robolectric.Shadows.shadowOf;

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
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.robolectric.shadows.ShadowBluetoothGatt;

import unnamed.BatteryStateCode;
import unnamed.ConfigCode;
import unnamed.GattUuids;
import unnamed.LoggingCode;
import unnamed.ProgramCode;
import unnamed.Protocol;
import unnamed.StoneKeyCipher;
import unnamed.SystemInfoCode;

/**
 * STAND-IN for the treatment device (hardware, not rebuilt here). It advertises through
 * Robolectric's Bluetooth shadows with the service uuids 0x180F and 0x180A, serves the GATT
 * service, decrypts every written frame with StoneKeyCipher under its Bluetooth name, keeps its
 * own state and answers each request with an encrypted notification computed from that state.
 */
public class TreatmentDevice {
    public static final String PREFIX = "myStone_";
    public static final UUID OTHER_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final Charset ASCII = Charset.forName("ASCII");

    public final BluetoothAdapter adapter;
    public final BluetoothDevice device;
    public final Handler radio = new Handler(Looper.getMainLooper());

    // the device's state
    public String name;
    public boolean soundFirst = true;
    public boolean soundSecond = true;
    public int intensity = 2;
    public int shakeProgram = 0;
    public int stepRuntime = 0;
    public int runningProgram = 0;
    public long startedAt;
    public int battery = 80;
    public boolean charging = false;
    public final byte[] serial = {1, 2, 10, 11, (byte) 0xff, 0};
    public final byte[] firmware = {1, 10, 16, 3};

    /** A silent device takes every write but answers none. */
    public boolean silent = false;
    /** Without it the device offers another GATT service only. */
    public boolean offersService = true;
    public final ArrayList<byte[]> received = new ArrayList<>();

    public boolean linked = false;
    public BluetoothGatt gatt;
    public BluetoothGattCallback app;
    public BluetoothGattCharacteristic notifier;

    public TreatmentDevice(Context context, String address, String name) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    public void setName(String name) {
        this.name = name;
        shadowOf(device).setName(PREFIX + name);
    }

    /** Flags, the two 16-bit service uuids (little-endian) and the complete local name. */
    public byte[] advertisement() {
        byte[] localName = device.getName().getBytes(ASCII);
        byte[] head = {2, 0x01, 0x06, 5, 0x03, 0x0f, 0x18, 0x0a, 0x18, (byte) (localName.length + 1), 0x09};
        return ArrayUtils.addAll(head, localName);
    }

    /** Delivers one advertisement to every running scan. */
    public void advertise(byte[] advertisement) {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -50, advertisement);
        }
    }

    public void onConnect(BluetoothGatt gatt) {
        this.gatt = gatt;
        setName(name);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(offersService ? GattUuids.SERVICE : OTHER_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writer = new BluetoothGattCharacteristic(GattUuids.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifier = new BluetoothGattCharacteristic(GattUuids.NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifier.addDescriptor(new BluetoothGattDescriptor(GattUuids.Descriptors.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(writer);
        service.addCharacteristic(notifier);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifier);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // a link that is already down reports no second disconnection
                if (newState == BluetoothProfile.STATE_DISCONNECTED && !linked) {
                    return;
                }
                linked = newState == BluetoothProfile.STATE_CONNECTED;
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] value = characteristic.getValue();
                app.onCharacteristicWrite(g, characteristic, status);
                byte[] frame = StoneKeyCipher.getInstance().decrypt(value, device.getName());
                received.add(frame);
                if (!silent) {
                    answer(frame);
                }
            }
        });
        // the link comes up a moment after the connect request
        radio.post(gatt::connect);
    }

    public void notify(byte... frame) {
        notifier.setValue(StoneKeyCipher.getInstance().encrypt(frame, device.getName()));
        app.onCharacteristicChanged(gatt, notifier);
    }

    /** Reports an error code of its own, e.g. 2 for an empty battery. */
    public void reportError(int code) {
        notify(ProgramCode.ERROR, (byte) code);
    }

    public int remainingSeconds() {
        if (runningProgram == 0) {
            return 0;
        }
        return (int) Math.max(0, stepRuntime - (SystemClock.uptimeMillis() - startedAt) / 1000);
    }

    public void answer(byte[] frame) {
        byte code = frame[0];
        byte success = Protocol.Codes.Result.SUCCESS;
        switch (code) {
            case BatteryStateCode.STATE:
                notify(code, (byte) (charging ? 1 : 0));
                break;
            case BatteryStateCode.CAPACITY:
                notify(code, (byte) battery);
                break;
            case SystemInfoCode.SERIAL_NUMBER:
                notify(ArrayUtils.insert(0, serial, code));
                break;
            case SystemInfoCode.FIRMWARE_VERSION:
                notify(ArrayUtils.insert(0, firmware, code));
                break;
            case ConfigCode.SOUND: {
                byte level = (byte) ((frame[1] == Protocol.Codes.Sound.FIRST ? soundFirst : soundSecond) ? 1 : 0);
                notify(code, frame[1], level, level);
                break;
            }
            case ConfigCode.MOTION:
                notify(ArrayUtils.insert(0, motions()[intensity - 1], code));
                break;
            case ConfigCode.DEVICE_NAME:
                notify(ArrayUtils.insert(0, Arrays.copyOf(name.getBytes(ASCII), 11), code));
                break;
            case LoggingCode.START:
                if (frame[1] == Protocol.Codes.Sound.FIRST) {
                    soundFirst = frame[2] != 0;
                } else {
                    soundSecond = frame[2] != 0;
                }
                notify(code, success);
                break;
            case LoggingCode.STOP:
                for (int i = 0; i < motions().length; i++) {
                    if (Arrays.equals(motions()[i], Arrays.copyOfRange(frame, 1, 1 + motions()[i].length))) {
                        intensity = i + 1;
                    }
                }
                notify(code, success);
                break;
            case LoggingCode.DEVICE_NAME: {
                byte[] bytes = Arrays.copyOfRange(frame, 1, frame.length);
                int length = 0;
                while (length < bytes.length && bytes[length] != 0) {
                    length++;
                }
                // the Bluetooth name, which keys the frames, follows on the next connection
                name = new String(bytes, 0, length, ASCII);
                notify(code, success, (byte) length);
                break;
            }
            case ProgramCode.SHAKE_APPLICATION:
                shakeProgram = frame[1];
                notify(code, success);
                break;
            case ProgramCode.STEP_CONFIG:
                stepRuntime = Protocol.fromByteArray(Arrays.copyOfRange(frame, 1, 3))[0];
                notify(code, success);
                break;
            case ProgramCode.START:
                if (stepRuntime <= 0) {
                    reportError(5);
                    notify(code, (byte) 1);
                } else {
                    runningProgram = frame[1];
                    startedAt = SystemClock.uptimeMillis();
                    notify(code, success);
                }
                break;
            case ProgramCode.STOP:
                runningProgram = 0;
                stepRuntime = 0;
                notify(code, success);
                break;
            case ProgramCode.INFO: {
                int remaining = remainingSeconds();
                if (remaining == 0) {
                    runningProgram = 0;
                }
                byte[] time = Protocol.toByteArray((short) remaining);
                notify(code, (byte) runningProgram, (byte) 1, time[0], time[1], (byte) shakeProgram);
                break;
            }
            default:
                break;
        }
    }

    public static byte[][] motions() {
        return new byte[][] {Protocol.Codes.Motion.FIRST, Protocol.Codes.Motion.SECOND, Protocol.Codes.Motion.THIRD};
    }
}
