/*
 * Holds the protocol's constant byte values and the big-endian conversion between byte pairs and
 * shorts.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Values of the device protocol. A frame is [code, payload...], at most 16 bytes, and the device
 * answers a request with a frame of the same code. Numbers are big-endian.
 */
public final class Protocol {
    public static final class Codes {
        public static final class Result {
            public static final byte SUCCESS = 0;
        }

        public static final class Sound {
            public static final byte FIRST = 1;
            public static final byte SECOND = 2;
            /**
             * Each payload names one sound type, followed by two zero bytes.
             */
            public static final byte[] FIRST_OFF = {FIRST, 0, 0};
            public static final byte[] SECOND_OFF = {SECOND, 0, 0};
        }

        /**
         * Motor patterns for shake intensity 1, 2 and 3.
         */
        public static final class Motion {
            /**
             * The first byte of each pattern equals its intensity.
             */
            public static final byte[] FIRST = {1, 40, 10};
            public static final byte[] SECOND = {2, 70, 20};
            public static final byte[] THIRD = {3, 100, 30};
        }
    }

    public static short[] fromByteArray(byte[] bytes) {
        // An odd trailing byte is dropped; ByteBuffer is big-endian by default, so {0x01, 0x2c}
        // gives 300.
        short[] values = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).asShortBuffer().get(values);
        return values;
    }

    public static byte[] toByteArray(short value) {
        // Writes the high byte first, the inverse of fromByteArray: 300 gives {0x01, 0x2c}.
        return ByteBuffer.allocate(2).putShort(value).array();
    }
}
