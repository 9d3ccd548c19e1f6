/*
 * Walks the advertisement bytes one structure at a time and returns them in order, building types
 * 2 and 3 as ServiceUuidStructure; a null input gives an empty list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Splits advertisement data into its [length][type][data] structures. Parsing stops at a length
 * of 0 or where a structure would run past the end.
 */
public final class AdvertisementParser {
    public static ArrayList<AdStructure> parse(byte[] advertisement) {
        ArrayList<AdStructure> structures = new ArrayList<>();
        int i = 0;
        while (advertisement != null && i < advertisement.length) {
            int length = advertisement[i] & 0xff;
            // Keeps each whole structure inside the array: for bytes 2,1,6 the structure at i=0
            // has length 2 and 0+2 < 3, so it is kept, and its data is the single byte 6, copied
            // from index 2 up to 3.
            if (length == 0 || i + length >= advertisement.length) {
                break;
            }
            int type = advertisement[i + 1] & 0xff;
            byte[] data = Arrays.copyOfRange(advertisement, i + 2, i + 1 + length);
            structures.add(type == 2 || type == 3 ? new ServiceUuidStructure(type, data) : new AdStructure(type, data));
            i += length + 1;
        }
        return structures;
    }
}
