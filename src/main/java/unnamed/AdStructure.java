/*
 * Holds one parsed advertisement entry: data is the bytes after the type byte, without the length
 * byte.
 */
package unnamed;

/**
 * One AD structure of an advertisement: its type and data.
 */
public class AdStructure {
    public final int type;
    public final byte[] data;

    public AdStructure(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }
}
