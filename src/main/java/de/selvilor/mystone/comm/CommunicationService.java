/*
 * Runs Bluetooth LE GATT work on a dedicated background thread inside a locally bound service. A
 * client gets a CommunicationInterface through LocalBinder.initInterface, which first calls
 * initialize with the client's Handler; initialize creates the BleGattManager, the
 * ConnectionController and the command thread once. The request methods wrap their arguments in
 * GattTarget or request objects and post them as Messages whose what is a Command ordinal. The
 * command handler decodes these messages and calls the manager, re-posting GATT operations while
 * the connection is busy. Connection state and device callbacks are read straight from the
 * ConnectionController, and onUnbind queues SHUTDOWN, stops the thread and blocks further posting.
 */
package de.selvilor.mystone.comm;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.UUID;

import unnamed.BleGattManager;
import unnamed.CommunicationInterface;
import unnamed.CommunicationInterfaceImpl;
import unnamed.ConnectionController;
import unnamed.ConnectionState;
import unnamed.GattDeviceCallback;
import unnamed.GattValue;

public class CommunicationService extends Service {
    /**
     * Handed to every binding client; clients cast it to LocalBinder, which only works when they
     * run in the same process.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * Stays null until initialize succeeds, and post dereferences it, so no command may be posted
     * before initInterface has run with a real handler.
     */
    public Handler commandHandler = null;
    public ConnectionController connectionController = null;
    /**
     * Guards initialize so the manager, controller and thread are created only once; it stays
     * false when initialize is given a null handler.
     */
    public boolean initialized = false;
    public BleGattManager controller = null;
    public Looper looper = null;
    /**
     * Set by onUnbind; once it is true, post drops every command.
     */
    public boolean unbound = false;

    public class LocalBinder extends Binder {
        public LocalBinder() {
        }

        /**
         * Initialization runs before the interface object is built, so the returned interface can
         * post commands at once. A null handler leaves the service uninitialized, but an interface
         * is still returned.
         */
        public CommunicationInterface initInterface(Handler handler) {
            CommunicationService.this.initialize(handler);
            return new CommunicationInterfaceImpl(CommunicationService.this);
        }
    }

    /**
     * Each constant's ordinal is the Message.what code carried from post to the command handler,
     * so both sides stay in step as long as they share this enum. INVALID is the fallback for
     * codes past the end.
     */
    public enum Command {
        START_SCAN,
        STOP_SCAN,
        SHUTDOWN,
        CONNECT,
        CONNECTION_FAILED,
        DISCONNECT_DEVICE,
        ENABLE_NOTIFICATIONS,
        WRITE_CHARACTERISTIC,
        READ_CHARACTERISTIC,
        WRITE_DESCRIPTOR,
        READ_DESCRIPTOR,
        INVALID;
        
        /**
         * Cached once so that fromOrdinal does not copy the values array for every message.
         */
        public static final Command[] VALUES = values();

        /**
         * Builds a new array on each call, in declaration order.
         */
        public static Command[] getAllCommands() {
            return new Command[]{START_SCAN, STOP_SCAN, SHUTDOWN, CONNECT, CONNECTION_FAILED, DISCONNECT_DEVICE, ENABLE_NOTIFICATIONS, WRITE_CHARACTERISTIC, READ_CHARACTERISTIC, WRITE_DESCRIPTOR, READ_DESCRIPTOR, INVALID};
        }

        /**
         * Any ordinal at or above the number of constants maps to INVALID. With twelve constants,
         * 3 gives CONNECT and 12 gives INVALID.
         */
        public static Command fromOrdinal(int aOrdinal) {
            if (VALUES.length > aOrdinal) {
                return VALUES[aOrdinal];
            }
            return INVALID;
        }
    }

    /**
     * Addresses one characteristic on a connection, or one of its descriptors when descriptorUuid
     * is set; index is handed on to the manager as it is.
     */
    public static class GattTarget {
        public BluetoothGatt gatt;
        public int index;
        public UUID serviceUuid;
        public UUID characteristicUuid;
        public UUID descriptorUuid;

        public GattTarget() {
        }
    }

    public static class WriteRequest {
        public GattValue data;
        public GattTarget target;

        public WriteRequest() {
        }
    }

    public static class NotificationRequest {
        public boolean enable;
        public GattTarget target;

        public NotificationRequest() {
        }
    }

    /**
     * Builds a characteristic-level target, leaving descriptorUuid null.
     */
    public final GattTarget createGattTarget(BluetoothGatt target, int index, UUID serviceUuid, UUID characteristicUuid) {
        return buildGattTarget(target, index, serviceUuid, characteristicUuid, null);
    }

    public final GattTarget buildGattTarget(BluetoothGatt target, int index, UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid) {
        GattTarget gattTarget = new GattTarget();
        gattTarget.gatt = target;
        gattTarget.index = index;
        gattTarget.serviceUuid = serviceUuid;
        gattTarget.characteristicUuid = characteristicUuid;
        gattTarget.descriptorUuid = descriptorUuid;
        return gattTarget;
    }

    // Re-queues a command whose GATT connection is still busy.
    public final void forwardMessage(Message message) {
        // The looper recycles the message being handled once handleMessage returns, so a fresh
        // message with the same what and obj is posted. It joins the back of the queue, so other
        // queued commands run before the retry.
        post(Command.fromOrdinal(message.what), message.obj);
    }

    public final void sendCommand(Command command) {
        post(command, null);
    }

    /**
     * Queues the command on the command thread and returns at once. After unbind the command is
     * dropped without any notice. obtainMessage ties the message to commandHandler, so
     * sendToTarget delivers it there.
     */
    public final void post(Command command, Object obj) {
        if (!this.unbound) {
            Message message = this.commandHandler.obtainMessage(command.ordinal());
            message.obj = obj;
            message.sendToTarget();
        }
    }

    /**
     * Only the first successful call takes effect. Later calls, even with a different handler,
     * keep the manager and controller that were built with the first handler.
     */
    public final void initialize(Handler handler) {
        if (!this.initialized) {
            // Returning here leaves initialized false, so a later call with a real handler can
            // still set the service up.
            if (handler == null) {
                Log.e("CommunicationService", "Null activity handler");
                return;
            }
            this.controller = new BleGattManager(this, handler);
            this.connectionController = new ConnectionController(this, handler);
            // start must come before getLooper, which waits until the thread has prepared its
            // looper. Commands then run one at a time on this thread, in the order they arrive.
            HandlerThread handlerThread = new HandlerThread("CommunicationService thread");
            handlerThread.start();
            this.looper = handlerThread.getLooper();
            this.commandHandler = new Handler(this.looper, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message aMessage) {
                    // Each case casts obj to the type its posting side stored: BluetoothDevice for
                    // CONNECT, BluetoothGatt for CONNECTION_FAILED and DISCONNECT_DEVICE, request
                    // objects for notifications and writes, and a bare GattTarget for reads.
                    // Returning true marks the message as handled.
                    switch (Command.fromOrdinal(aMessage.what)) {
                        case START_SCAN:
                            CommunicationService.this.controller.startScan();
                            return true;
                        case STOP_SCAN:
                            CommunicationService.this.controller.stopScan();
                            return true;
                        case SHUTDOWN:
                            CommunicationService.this.controller.closeAll();
                            return true;
                        case CONNECT:
                            CommunicationService.this.controller.connect((BluetoothDevice) aMessage.obj);
                            return true;
                        case CONNECTION_FAILED:
                            CommunicationService.this.controller.notifyConnectionFailed((BluetoothGatt) aMessage.obj);
                            return true;
                        case DISCONNECT_DEVICE:
                            CommunicationService.this.controller.disconnectGatt((BluetoothGatt) aMessage.obj);
                            return true;
                        case ENABLE_NOTIFICATIONS:
                            NotificationRequest request = (NotificationRequest) aMessage.obj;
                            GattTarget target = request.target;
                            // While the manager reports this connection as busy, the request is
                            // re-posted instead of dropped, so it keeps cycling through the queue
                            // until the connection frees up.
                            if (CommunicationService.this.controller.isBusy(target.gatt)) {
                                CommunicationService.this.forwardMessage(aMessage);
                            } else {
                                CommunicationService.this.controller.enableNotification(target.gatt, target.index, request.enable, target.serviceUuid, target.characteristicUuid);
                            }
                            return true;
                        case WRITE_CHARACTERISTIC:
                            WriteRequest characteristicWrite = (WriteRequest) aMessage.obj;
                            GattTarget writeTarget = characteristicWrite.target;
                            if (CommunicationService.this.controller.isBusy(writeTarget.gatt)) {
                                CommunicationService.this.forwardMessage(aMessage);
                            } else {
                                CommunicationService.this.controller.writeCharacteristic(writeTarget.gatt, writeTarget.index, characteristicWrite.data, writeTarget.serviceUuid, writeTarget.characteristicUuid);
                            }
                            return true;
                        case READ_CHARACTERISTIC:
                            GattTarget readTarget = (GattTarget) aMessage.obj;
                            if (CommunicationService.this.controller.isBusy(readTarget.gatt)) {
                                CommunicationService.this.forwardMessage(aMessage);
                            } else {
                                CommunicationService.this.controller.readCharacteristic(readTarget.gatt, readTarget.index, readTarget.serviceUuid, readTarget.characteristicUuid);
                            }
                            return true;
                        case WRITE_DESCRIPTOR:
                            WriteRequest descriptorWrite = (WriteRequest) aMessage.obj;
                            GattTarget descriptorWriteTarget = descriptorWrite.target;
                            if (CommunicationService.this.controller.isBusy(descriptorWriteTarget.gatt)) {
                                CommunicationService.this.forwardMessage(aMessage);
                            } else {
                                CommunicationService.this.controller.writeDescriptor(descriptorWriteTarget.gatt, descriptorWriteTarget.index, descriptorWrite.data, descriptorWriteTarget.serviceUuid, descriptorWriteTarget.characteristicUuid, descriptorWriteTarget.descriptorUuid);
                            }
                            return true;
                        case READ_DESCRIPTOR:
                            GattTarget descriptorTarget = (GattTarget) aMessage.obj;
                            if (CommunicationService.this.controller.isBusy(descriptorTarget.gatt)) {
                                CommunicationService.this.forwardMessage(aMessage);
                            } else {
                                CommunicationService.this.controller.readDescriptor(descriptorTarget.gatt, descriptorTarget.index, descriptorTarget.serviceUuid, descriptorTarget.characteristicUuid, descriptorTarget.descriptorUuid);
                            }
                            return true;
                        // Reached for a what code beyond the enum; the message is logged and
                        // reported as unhandled.
                        case INVALID:
                            Log.e("CommunicationService", "Invalid internal message: " + aMessage.what);
                            return false;
                        default:
                            return false;
                    }
                }
            });
            this.initialized = true;
        }
    }

    /**
     * Returns as soon as the request is queued, and the manager does the work later on the command
     * thread.
     */
    public void enableNotifications(BluetoothGatt target, int index, boolean enable, UUID serviceUuid, UUID characteristicUuid) {
        NotificationRequest request = new NotificationRequest();
        request.target = createGattTarget(target, index, serviceUuid, characteristicUuid);
        request.enable = enable;
        post(Command.ENABLE_NOTIFICATIONS, request);
    }

    public void writeCharacteristic(BluetoothGatt target, int index, GattValue data, UUID serviceUuid, UUID charUuid) {
        WriteRequest request = new WriteRequest();
        request.target = createGattTarget(target, index, serviceUuid, charUuid);
        request.data = data;
        post(Command.WRITE_CHARACTERISTIC, request);
    }

    public void connect(BluetoothDevice device) {
        post(Command.CONNECT, device);
    }

    public void connectionFailed(BluetoothGatt target) {
        post(Command.CONNECTION_FAILED, target);
    }

    /**
     * Read synchronously on the caller's thread rather than through the command queue, so it does
     * not wait for commands still queued.
     */
    public ConnectionState getConnectionState(BluetoothGatt target) {
        return this.connectionController.getConnectionState(target);
    }

    public void disconnect(BluetoothGatt target) {
        post(Command.DISCONNECT_DEVICE, target);
    }

    public void startScan() {
        sendCommand(Command.START_SCAN);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // SHUTDOWN is queued before the looper quits and before unbound is set. quitSafely still
        // delivers messages already due, and post would drop it once unbound is true. Without a
        // successful initialize there is no command thread to shut down.
        if (this.initialized) {
            sendCommand(Command.SHUTDOWN);
            this.looper.quitSafely();
        }
        this.unbound = true;
        // The Service default returns false, so no onRebind call is requested for later bindings.
        return super.onUnbind(intent);
    }

    public void stopScan() {
        sendCommand(Command.STOP_SCAN);
    }

    /**
     * Like getConnectionState, answered directly by the connection controller outside the queue.
     */
    public GattDeviceCallback findDeviceCallback(BluetoothGatt gatt) {
        return connectionController.findDeviceCallback(gatt);
    }
}
