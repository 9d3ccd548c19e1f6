/*
 * Decodes an AD structure's payload into 16-bit uuids two bytes at a time, low byte first: {0x0d,
 * 0x18} gives 0x180d, and an odd last byte is ignored.
 */
package unnamed;

/**
 * A list of 16-bit service uuids (AD types 2 and 3), read little-endian.
 */
public class ServiceUuidStructure extends AdStructure {
    public final int[] uuids;

    public ServiceUuidStructure(int type, byte[] data) {
        super(type, data);
        uuids = new int[data.length / 2];
        for (int i = 0; i < uuids.length; i++) {
            uuids[i] = (data[2 * i] & 0xff) | (data[2 * i + 1] & 0xff) << 8;
        }
    }

    public int[] getUuids() {
        return uuids;
    }
}
