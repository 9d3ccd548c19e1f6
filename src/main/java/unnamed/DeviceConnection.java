/*
 * Wraps one BluetoothGatt as a device session. Building it queues a notification enable; the first
 * successful descriptor write marks it CONNECTED and reports this through the notifier, and a
 * STATE_DISCONNECTED change reports DISCONNECTED once. Each request is a byte frame whose first
 * byte is a code from the *Code classes and goes through send, which encrypts under the device
 * name and writes it to slot 0 of GattUuids.WRITE. Incoming notifications are decrypted the same
 * way and routed by their first byte, with eventSink passed along for values that are not bus
 * events.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import java.nio.charset.Charset;

import org.apache.commons.lang3.ArrayUtils;

/**
 * One connected device. Frames go out encrypted under the device's name; each notification is
 * decrypted and handed to the ResponseHandlers entry of its first byte.
 */
public class DeviceConnection extends GattDeviceCallback {

    /**
     * A value from the device and the connection it came from.
     */
    public static class Builder {
        public DeviceConnection connection;
        public Object value;
    }

    public final CommunicationInterface communication;
    public final BluetoothGatt gatt;
    public final StatusNotifier notifier;
    /**
     * Null until an activity sets itself here in onConnected; it is handed as it is to every frame
     * handler.
     */
    public EventSink eventSink;
    /**
     * Moves from CONNECTING to CONNECTED once and to DISCONNECTED once; a descriptor write after a
     * disconnect does not reconnect it, because only CONNECTING can advance.
     */
    public ConnectionState state = ConnectionState.CONNECTING;

    /**
     * Asks for notifications through the notifier's handler, so that the GATT manager has
     * registered this callback before the descriptor write can answer; the connection counts as
     * connected once that write succeeds.
     */
    public DeviceConnection(final CommunicationInterface communication, final BluetoothGatt gatt, StatusNotifier notifier) {
        this.communication = communication;
        this.gatt = gatt;
        this.notifier = notifier;
        notifier.handler.post(new Runnable() {
            @Override
            public void run() {
                communication.enableNotifications(gatt, 0, true, GattUuids.SERVICE, GattUuids.NOTIFY);
            }
        });
    }

    public String getName() {
        return gatt.getDevice().getName();
    }

    public String getAddress() {
        return gatt.getDevice().getAddress();
    }

    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS && state == ConnectionState.CONNECTING) {
            state = ConnectionState.CONNECTED;
            notifier.notifyDeviceStatus(BleEvent.CONNECTED, this);
        }
    }

    @Override
    public void onConnectionStateChange(int status, int newState) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED && state != ConnectionState.DISCONNECTED) {
            state = ConnectionState.DISCONNECTED;
            notifier.notifyDeviceStatus(BleEvent.DISCONNECTED, this);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // The current device name keys both encrypt and decrypt, so a change of name affects
        // frames in both directions from then on.
        byte[] frame = StoneKeyCipher.getInstance().decrypt(characteristic.getValue(), getName());
        // The first decrypted byte selects the handler; an unknown code is logged and the frame
        // dropped.
        ResponseCallback handler = ResponseHandlers.getInstance().getHandler(frame[0]);
        if (handler != null) {
            handler.dispatch(frame, this, eventSink);
        } else {
            Logger.d("no handler for frame %1$s", StoneKeyCipher.toUnsignedString(frame));
        }
    }

    @Override
    public void onRequestFailed(int slot, String message) {
        Logger.d("request %1$s failed: %2$s", slot, message);
    }

    public void send(byte... frame) {
        byte[] encrypted = StoneKeyCipher.getInstance().encrypt(frame, getName());
        communication.writeCharacteristic(gatt, 0, new GattValue(encrypted), GattUuids.SERVICE, GattUuids.WRITE);
    }

    public void readApplicationInfo() {
        send(ProgramCode.INFO);
    }

    public void readSoundConfig() {
        // The sound config is read as two separate frames, one for each sub-code.
        send(ConfigCode.SOUND, Protocol.Codes.Sound.FIRST);
        send(ConfigCode.SOUND, Protocol.Codes.Sound.SECOND);
    }

    public void readDeviceName() {
        send(ConfigCode.DEVICE_NAME);
    }

    public void readSerialNumber() {
        send(SystemInfoCode.SERIAL_NUMBER);
    }

    public void readFirmwareVersion() {
        send(SystemInfoCode.FIRMWARE_VERSION);
    }

    public void readMotionConfig() {
        send(ConfigCode.MOTION);
    }

    public void readBatteryState() {
        // Two separate frames, STATE and then CAPACITY.
        send(BatteryStateCode.STATE);
        send(BatteryStateCode.CAPACITY);
    }

    /**
     * Sends both sound configs, the motion pattern of the intensity, the name and the shake
     * application (0 for none); the device acknowledges each.
     */
    public void writeConfig(DeviceSettings settings, DeviceProgram program) {
        send(soundFrame(Protocol.Codes.Sound.FIRST, settings.isSoundConfigA()));
        send(soundFrame(Protocol.Codes.Sound.SECOND, settings.isSoundConfigB()));
        byte[][] motions = {Protocol.Codes.Motion.FIRST, Protocol.Codes.Motion.SECOND, Protocol.Codes.Motion.THIRD};
        // Intensity 1 to 3 picks motions[0] to motions[2], so intensity 2 sends STOP followed by
        // the SECOND pattern; setShakeIntensity's clamp keeps the index in range.
        send(ArrayUtils.insert(0, motions[settings.getShakeIntensity() - 1], LoggingCode.STOP));
        // The name goes out as its ASCII bytes after the code byte, so an 11-character name makes
        // a 12-byte frame.
        send(ArrayUtils.insert(0, settings.getDeviceName().getBytes(Charset.forName("ASCII")), LoggingCode.DEVICE_NAME));
        // No program sends 0; a program id is narrowed to a byte, so ids above 127 wrap to
        // negative values.
        send(ProgramCode.SHAKE_APPLICATION, program == null ? 0 : (byte) program.getId());
    }

    public static byte[] soundFrame(byte type, boolean enabled) {
        byte level = (byte) (enabled ? 1 : 0);
        // The level byte is repeated: enabled gives {START, type, 1, 1} and disabled gives {START,
        // type, 0, 0}.
        return new byte[] {LoggingCode.START, type, level, level};
    }

    /**
     * Configures the program's running time as its step, then starts it.
     */
    public void startProgram(DeviceProgram program) {
        // The runtime is narrowed to a short before conversion, so 300 stays 300 but values above
        // 32767 seconds wrap.
        send(ArrayUtils.insert(0, Protocol.toByteArray((short) program.getRuntime()), ProgramCode.STEP_CONFIG));
        send(ProgramCode.START, (byte) program.getId());
    }

    public void stopProgram() {
        send(ProgramCode.STOP);
    }
}
