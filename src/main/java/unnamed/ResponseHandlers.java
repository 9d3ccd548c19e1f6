/*
 * Decodes response frames from a device connection into log lines, sink events and posted events.
 * getHandler maps a header byte to a handler, and dispatch treats a frame's first byte as the
 * header, stores the connection, sink and header in fields, and passes the remaining bytes to
 * onResponse. Each handler is a single static instance of a ResponseHandler subclass, so those
 * fields are shared across dispatches. The lookup table is filled by the constructor, which runs
 * when INSTANCE is created.
 */
package unnamed;

import android.util.SparseArray;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class ResponseHandlers {

    /**
     * Base for every handler in this class; since each handler is one shared instance, context,
     * eventSink and header hold only the values from the most recent dispatch.
     */
    public abstract static class ResponseHandler implements ResponseCallback {
        public DeviceConnection context;
        public EventSink eventSink;
        public byte header;

        public ResponseHandler() {
        }

        @Override
        public void dispatch(byte[] data, DeviceConnection context, EventSink eventSink) {
            this.context = context;
            // header keeps its previous value when the frame is empty.
            if (data.length > 0) {
                this.header = data[0];
            }
            this.eventSink = eventSink;
            // The first byte is the header; the rest is passed on as the response payload
            byte[] bs;
            // A one-byte frame still calls onResponse with an empty payload; an empty frame
            // reaches neither branch. Example: {0x10, 0x05, 0x06} gives header 0x10 and payload
            // {0x05, 0x06}.
            if (data.length == 1) {
                bs = new byte[0];
                onResponse(bs);
            } else if (data.length > 1) {
                bs = new byte[data.length - 1];
                System.arraycopy(data, 1, bs, 0, data.length - 1);
                onResponse(bs);
            }
        }

        public abstract void onResponse(byte[] response);

        /**
         * Relies on dispatch having set context and eventSink first, so it belongs inside
         * onResponse; it wraps the connection and data in a builder and publishes it on the sink.
         */
        public void emit(EventType eventType, Object data) {
            DeviceConnection.Builder builder = new DeviceConnection.Builder();
            builder.connection = this.context;
            builder.value = data;
            this.eventSink.publish(eventType, builder);
        }
    }

    public static final ResponseCallback batteryStateHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            Logger.d("received battery state: %1$s", response[0]);
            // Only a first byte of exactly 1 counts as charging; any other value reports not
            // charging.
            boolean charging = response[0] == 1;
            emit(EventType.MM_WELLE_CHARGER_STATUS, charging);
        }
    };

    public static final ResponseCallback batteryCapacityHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            Logger.d("received battery capacity: %1$s", Arrays.toString(response));
            if (response.length < 1) {
                Logger.d("no battery level passed");
                return;
            }
            // The level is published only when the sink is also a BatteryCapability; otherwise the
            // response is just logged.
            if (eventSink instanceof BatteryCapability) {
                byte batteryLevel = response[0];
                emit(EventType.MM_WELLE_BATTERY_LEVEL, batteryLevel);
            }
        }
    };

    public static final ResponseCallback systemSerialHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            Logger.info("received system serial: %1$s", Arrays.toString(response));
            // Shorter payloads are ignored, and bytes past the sixth are not part of the serial.
            if (response.length >= 6) {
                byte[] serialHexArray = new byte[6];
                System.arraycopy(response, 0, serialHexArray, 0, 6);
                StringBuilder serialHexStringBuilder = new StringBuilder();
                int length = serialHexArray.length;
                for (int i = 0; i < length; i++) {
                    // Each byte becomes two lowercase hex digits, negatives taken as unsigned, so
                    // {0x01, 0xAB, 0x00, 0x10, 0xFF, 0x07} gives "01ab0010ff07".
                    serialHexStringBuilder.append(String.format("%02x", serialHexArray[i]));
                }
                Logger.d("read serial number: %1$s", serialHexStringBuilder.toString());
                EventDispatcher.post(new SerialNumberEvent(context, serialHexStringBuilder.toString()));
            }
        }
    };

    public static final ResponseCallback firmwareVersionHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            Logger.info("received system firmware version %1$s", Arrays.toString(response));
            // At least four bytes are required, while only the first three form the version.
            if (response.length >= 4) {
                byte[] firmwareHexArray = new byte[3];
                System.arraycopy(response, 0, firmwareHexArray, 0, 3);
                StringBuilder firmwareVersionStringBuilder = new StringBuilder();
                for (int i = 0; i < 3; i++) {
                    if (i != 0) {
                        firmwareVersionStringBuilder.append(".");
                    }
                    // Bytes are written as unpadded hex joined by dots, so {0x01, 0x02, 0x0A, ...}
                    // gives "1.2.a".
                    firmwareVersionStringBuilder.append(String.format("%x", firmwareHexArray[i]));
                }
                Logger.d("read firmware version number: %1$s", firmwareVersionStringBuilder.toString());
                EventDispatcher.post(new FirmwareVersionEvent(context, firmwareVersionStringBuilder.toString()));
            }
        }
    };
    public static final ResponseCallback programStartHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            Logger.d("received start: %1$s", Arrays.toString(response));
            // Posts only when the first payload byte equals the success code; other results are
            // only logged.
            if (response.length > 0 && response[0] == Protocol.Codes.Result.SUCCESS) {
                Logger.d("successfully started a program");
                EventDispatcher.post(new ProgramStartedEvent(context));
            }
        }
    };
    public static final ResponseCallback programStopHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            Logger.d("received stop: %1$s", Arrays.toString(response));
        }
    };
    public static final ResponseCallback stepConfigHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            Logger.d("received step configuration: %1$s", Arrays.toString(response));
        }
    };
    public static final ResponseCallback programInfoHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            Logger.d("received information: %1$s", Arrays.toString(response));
            // Fewer than five bytes counts as no running program and sends nothing.
            if (response.length < 5) {
                Logger.d("no program currently running");
                return;
            }
            byte applicationId = response[0];
            byte stepCount = response[1];
            // Bytes 2 and 3 are decoded together as one short, the remaining runtime; byte 4 is
            // the shake application id.
            short remainingRuntime = Protocol.fromByteArray(Arrays.copyOfRange(response, 2, 4))[0];
            byte shakeApplicationId = response[4];
            Logger.d("application id: %1$s stepNumber: %2$s remaining seconds: %3$s shake application id: %4$s", applicationId, stepCount, remainingRuntime, shakeApplicationId);
            ProgramInfo programInfo = new ProgramInfo(applicationId, stepCount, remainingRuntime, shakeApplicationId);
            // The same ProgramInfo goes both to the sink and to EventDispatcher.
            emit(EventType.MM_WELLE_EMITTER_STATUS, programInfo);
            EventDispatcher.post(new ApplicationInfoReadEvent(context, programInfo));
        }
    };
    public static final ResponseCallback shakeApplicationHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            Logger.d("set the shake application");
            if (response.length > 0) {
                Logger.d("set shake application was %1$s", response[0] == Protocol.Codes.Result.SUCCESS ? "success" : "not success");
                // Only a success code triggers the follow-up event.
                if (response[0] == Protocol.Codes.Result.SUCCESS) {
                    EventDispatcher.post(new ApplicationInfoWriteReadEvent(context));
                }
            }
        }
    };
    public static final ResponseCallback errorHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            if (response.length >= 1) {
                // The raw error code is published before the message lookup, so unknown codes
                // still reach the sink.
                emit(EventType.APPLICATION_ERROR, response[0]);
                String error = "";
                // Codes 1 to 5 map to log text; any other code logs an empty message.
                switch (response[0]) {
                    case 1:
                        error = "myStone is loading";
                        break;
                    case 2:
                        error = "battery is empty";
                        break;
                    case 3:
                        error = "device is invalid";
                        break;
                    case 4:
                        error = "chrystal text failed";
                        break;
                    case 5:
                        error = "no steps configured";
                        break;
                }
                Logger.d("received error: %1$s", error);
                return;
            }
            // An empty payload publishes nothing and is only logged.
            Logger.d("received Error put without an computable parameter");
        }
    };
    public static final ResponseCallback soundConfigHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            Logger.d("read sound config: %1$s", Arrays.toString(response));
            if (response.length >= 3) {
                // Only the first three bytes are compared, and the first byte selects which sound
                // the event describes.
                byte[] sound = Arrays.copyOf(response, 3);
                SoundConfigEvent soundConfigEvent = null;
                if (sound[0] == Protocol.Codes.Sound.FIRST) {
                    // The sound counts as enabled unless all three bytes equal the matching off
                    // pattern; a first byte matching neither sound posts no event.
                    soundConfigEvent = new SoundConfigEvent(Protocol.Codes.Sound.FIRST, context, !Arrays.equals(sound, Protocol.Codes.Sound.FIRST_OFF));
                } else if (sound[0] == Protocol.Codes.Sound.SECOND) {
                    soundConfigEvent = new SoundConfigEvent(Protocol.Codes.Sound.SECOND, context, !Arrays.equals(sound, Protocol.Codes.Sound.SECOND_OFF));
                }
                if (soundConfigEvent != null) {
                    EventDispatcher.post(soundConfigEvent);
                }
            }
        }
    };
    public static final ResponseCallback motionConfigHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            // Stays 1 when the prefix equals FIRST and also when it matches no known pattern.
            int actualMotion = 1;
            Logger.d("read motion config: %1$s", Arrays.toString(response));
            // The payload's leading bytes, as many as FIRST has, are compared with the known
            // patterns; a shorter payload posts nothing.
            if (response.length >= Protocol.Codes.Motion.FIRST.length) {
                byte[] motion = Arrays.copyOf(response, Protocol.Codes.Motion.FIRST.length);
                if (!Arrays.equals(motion, Protocol.Codes.Motion.FIRST)) {
                    if (Arrays.equals(motion, Protocol.Codes.Motion.SECOND)) {
                        actualMotion = 2;
                    } else if (Arrays.equals(motion, Protocol.Codes.Motion.THIRD)) {
                        actualMotion = 3;
                    }
                }
                EventDispatcher.post(new MotionConfigEvent(context, actualMotion));
            }
        }
    };
    public static final ResponseCallback deviceNameHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            Logger.d("read device name: %1$s", StoneKeyCipher.toUnsignedString(response));
            // Trailing zero bytes are removed before ASCII decoding, so {0x41, 0x42, 0x00, 0x00}
            // gives "AB".
            EventDispatcher.post(new DeviceNameEvent(context, new String(stripTrailingZeros(response), Charset.forName("ASCII"))));
        }

        private byte[] stripTrailingZeros(byte[] withTrailingZeros) {
            byte[] result = withTrailingZeros;
            // Removes one byte per pass, each pass making a new shorter array; an all-zero input
            // ends as an empty array.
            while (result.length > 0 && result[result.length - 1] == (byte) 0) {
                result = ArrayUtils.remove(result, result.length - 1);
            }
            return result;
        }
    };
    public static final ResponseCallback loggingStartedHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            // Posts only when the first payload byte is the success code.
            if (response[0] == Protocol.Codes.Result.SUCCESS) {
                EventDispatcher.post(new LoggingStartedEvent(context));
            }
        }
    };
    public static final ResponseCallback loggingStoppedHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            // Same success check as the logging start handler, posting the stop event instead.
            if (response[0] == Protocol.Codes.Result.SUCCESS) {
                EventDispatcher.post(new LoggingStoppedEvent(context));
            }
        }
    };
    public static final ResponseCallback deviceNameChangedHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            Logger.d("changed the devices name, received: %1$s", Arrays.toString(response));
            // Needs at least two payload bytes, though only the first is checked against the
            // success code.
            if (response.length > 1 && response[0] == Protocol.Codes.Result.SUCCESS) {
                EventDispatcher.post(new DeviceNameChangedEvent(context));
            }
        }
    };

    /**
     * Static, so every ResponseHandlers instance shares one table; it is declared before INSTANCE,
     * so it already exists when INSTANCE's constructor fills it.
     */
    public static final SparseArray<ResponseCallback> handlers = new SparseArray<>();
    public static final ResponseHandlers INSTANCE = new ResponseHandlers();

    /**
     * Registers each handler under its code; running it again only puts the same static handlers
     * back under the same keys.
     */
    public ResponseHandlers() {
        handlers.put(BatteryStateCode.STATE, batteryStateHandler);
        handlers.put(BatteryStateCode.CAPACITY, batteryCapacityHandler);

        handlers.put(SystemInfoCode.SERIAL_NUMBER, systemSerialHandler);
        handlers.put(SystemInfoCode.FIRMWARE_VERSION, firmwareVersionHandler);

        handlers.put(ProgramCode.START, programStartHandler);
        handlers.put(ProgramCode.STOP, programStopHandler);
        handlers.put(ProgramCode.STEP_CONFIG, stepConfigHandler);
        handlers.put(ProgramCode.INFO, programInfoHandler);
        handlers.put(ProgramCode.SHAKE_APPLICATION, shakeApplicationHandler);

        handlers.put(ProgramCode.ERROR, errorHandler);

        handlers.put(LoggingCode.START, loggingStartedHandler);
        handlers.put(LoggingCode.STOP, loggingStoppedHandler);
        handlers.put(LoggingCode.DEVICE_NAME, deviceNameChangedHandler);

        handlers.put(ConfigCode.SOUND, soundConfigHandler);
        handlers.put(ConfigCode.MOTION, motionConfigHandler);
        handlers.put(ConfigCode.DEVICE_NAME, deviceNameHandler);
    }

    public static ResponseHandlers getInstance() {
        return INSTANCE;
    }

    public ResponseCallback getHandler(byte header) {
        // Returns null for a header with no registered handler; the byte is widened to an int key,
        // keeping its sign.
        return handlers.get(header, null);
    }
}
