/*
 * Holds the fixed UUIDs that GATT lookups use to find the device's service, its write and notify
 * characteristics and the client config descriptor; each is parsed once when the class loads.
 */
package unnamed;

import java.util.UUID;

/**
 * The device's GATT service with its write and notify characteristics.
 */
public final class GattUuids {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

    public static final class Descriptors {
        public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }
}
