/*
 * Masks a 16-byte payload so that only the same name can recover it. The name becomes an AES-128
 * key, and a 16-byte IV is built one byte at a time from salted hash chains. AES of that IV is
 * then XORed with the payload. encrypt draws a random start position, direction and step, derives
 * the IV from them, and appends a 4-byte field that scatters those three values among random bits.
 * decrypt unpacks that field, rebuilds the same IV and applies the same XOR, so xorCipher serves
 * both directions. Only the shared SecureRandom differs between calls; everything else is
 * deterministic, so both sides must keep identical salt tables and bit positions.
 */
package unnamed;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;

public class StoneKeyCipher {

    /**
     * Set lazily by getInstance; being public and non-final, other code can reassign or clear it,
     * after which getInstance builds a fresh object.
     */
    public static StoneKeyCipher instance;
    public final static Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Drives the position, direction and step chosen in encrypt and the filler bits from
     * randomBits; decrypt never touches it, so decryption depends only on its inputs.
     */
    public final SecureRandom random = new SecureRandom();

    public static StoneKeyCipher getInstance() {
        if (instance == null) {
            instance = new StoneKeyCipher();
        }
        return instance;
    }


    /**
     * Maps a non-negative position to 16 bytes through three chained digests; a negative position
     * would give a negative row index and throw. deriveIv passes position / 16, which is 0..999
     * for positions below 16000. The same position always yields the same bytes.
     */
    public final byte[] deriveSeedHash(int position) {
        // Twenty rows of five salts. Columns 0 and 1 wrap the decimal position, column 2 is
        // appended to the SHA-256 result, and columns 3 and 4 precede the two MD5 halves.
        String salt[][] = {
                {
                        "3bbff7bfbde437bcd75339bfe9061c7c9df6196b9d6f04d26d012327a5493458",
                        "a223da66f11617bb831d882dc784c64c3b2acec4acad91a05df3a8a358bf7139",
                        "2ce6080ef342d4ef5949f84544d9f3f1bf7ac9389e3e489b2df9e5cd87524b7e",
                        "b1320a18383386a9759f1c805e6eb57c9635103b686659c85e23c038dad46947",
                        "c35e14ba2a2675bf6116aac781a8616986f0c2f515ff4764869a0df829cfc8ed"
                },
                {
                        "2ce6080ef342d4ef5949f84544d9f3f1bf7ac9389e3e489b2df9e5cd87524b7e",
                        "0QqASXStC1QaqZiYIdwUxUfjfbwQD2mP0QW1ZYJbrOHX5GJ3Xg3F3K63GK1gLkwC",
                        "YbHdE1k2PkSLSYQAlo4wTUFmi2yJNqWHozTecjSpjdvmlqwjhHFgeFSgTMVHMk3u",
                        "xiv8xu663ZbUOkdgaCr2hgId6eSBDEhxOqL37SSxWMTdqvc5bm6TfYChNPWc1BTw",
                        "oQwKN4FFpJykXTjAslSI3bc1hfv7dCtHm968J0iwEHsgzu04VaRH68EJ9xIK3Pxv"
                },
                {
                        "76QreiJvTt4RF4im7FdAb98XPCs2MCve4v1NCYUquiRCoGagbdUooIWsyyM2sOnX",
                        "xiv8xu663ZbUOkdgaCr2hgId6eSBDEhxOqL37SSxWMTdqvc5bm6TfYChNPWc1BTw",
                        "a223da66f11617bb831d882dc784c64c3b2acec4acad91a05df3a8a358bf7139",
                        "DM88Q0FiXkZe899lv2CynxmV4R5ViuZvVDC44wz2Ki7iFkdzm6nA2wSDMfceemsF",
                        "oQwKN4FFpJykXTjAslSI3bc1hfv7dCtHm968J0iwEHsgzu04VaRH68EJ9xIK3Pxv"
                },
                {
                        "bPmMPKTaHLrm2s4LGA0wnAR7ZwcdqrizHxVuDxK1ZvUy5MhCGqohtXld8fB4cfzm",
                        "DM88Q0FiXkZe899lv2CynxmV4R5ViuZvVDC44wz2Ki7iFkdzm6nA2wSDMfceemsF",
                        "v5TBDIrLhBxln8sGheoeeDuGjKYBG9mx8Q6SLLNWLSFT2AzltHMbwUmtOtzgztQR",
                        "2ce6080ef342d4ef5949f84544d9f3f1bf7ac9389e3e489b2df9e5cd87524b7e",
                        "a223da66f11617bb831d882dc784c64c3b2acec4acad91a05df3a8a358bf7139"
                },
                {
                        "76QreiJvTt4RF4im7FdAb98XPCs2MCve4v1NCYUquiRCoGagbdUooIWsyyM2sOnX",
                        "xiv8xu663ZbUOkdgaCr2hgId6eSBDEhxOqL37SSxWMTdqvc5bm6TfYChNPWc1BTw",
                        "MJ3NiAyWIASJcBSmrwqHULhcm29KA7mTZ98ebXkC3W5K0kGcKDXihntytlnfh3is",
                        "eIUYdytuTSZeYcfL2qcozS5jpvjLuNhZijGkcrTbZgUz9FgY77XmrvotD5IjFyRW",
                        "MJ3NiAyWIASJcBSmrwqHULhcm29KA7mTZ98ebXkC3W5K0kGcKDXihntytlnfh3is"
                },
                {
                        "eIUYdytuTSZeYcfL2qcozS5jpvjLuNhZijGkcrTbZgUz9FgY77XmrvotD5IjFyRW",
                        "bPmMPKTaHLrm2s4LGA0wnAR7ZwcdqrizHxVuDxK1ZvUy5MhCGqohtXld8fB4cfzm",
                        "3bbff7bfbde437bcd75339bfe9061c7c9df6196b9d6f04d26d012327a5493458",
                        "2ce6080ef342d4ef5949f84544d9f3f1bf7ac9389e3e489b2df9e5cd87524b7e",
                        "76QreiJvTt4RF4im7FdAb98XPCs2MCve4v1NCYUquiRCoGagbdUooIWsyyM2sOnX"
                },
                {
                        "b1320a18383386a9759f1c805e6eb57c9635103b686659c85e23c038dad46947",
                        "bPmMPKTaHLrm2s4LGA0wnAR7ZwcdqrizHxVuDxK1ZvUy5MhCGqohtXld8fB4cfzm",
                        "v5TBDIrLhBxln8sGheoeeDuGjKYBG9mx8Q6SLLNWLSFT2AzltHMbwUmtOtzgztQR",
                        "YbHdE1k2PkSLSYQAlo4wTUFmi2yJNqWHozTecjSpjdvmlqwjhHFgeFSgTMVHMk3u",
                        "3bbff7bfbde437bcd75339bfe9061c7c9df6196b9d6f04d26d012327a5493458"
                },
                {
                        "76QreiJvTt4RF4im7FdAb98XPCs2MCve4v1NCYUquiRCoGagbdUooIWsyyM2sOnX",
                        "YbHdE1k2PkSLSYQAlo4wTUFmi2yJNqWHozTecjSpjdvmlqwjhHFgeFSgTMVHMk3u",
                        "qq9rOFBJ3a90O3Qass66CQYU9TAqCzHj40jK8Ci7HFpXRCsd0ypururq7luJboLY",
                        "YbHdE1k2PkSLSYQAlo4wTUFmi2yJNqWHozTecjSpjdvmlqwjhHFgeFSgTMVHMk3u",
                        "oQwKN4FFpJykXTjAslSI3bc1hfv7dCtHm968J0iwEHsgzu04VaRH68EJ9xIK3Pxv"
                },
                {
                        "qq9rOFBJ3a90O3Qass66CQYU9TAqCzHj40jK8Ci7HFpXRCsd0ypururq7luJboLY",
                        "v5TBDIrLhBxln8sGheoeeDuGjKYBG9mx8Q6SLLNWLSFT2AzltHMbwUmtOtzgztQR",
                        "0QqASXStC1QaqZiYIdwUxUfjfbwQD2mP0QW1ZYJbrOHX5GJ3Xg3F3K63GK1gLkwC",
                        "v5TBDIrLhBxln8sGheoeeDuGjKYBG9mx8Q6SLLNWLSFT2AzltHMbwUmtOtzgztQR",
                        "xiv8xu663ZbUOkdgaCr2hgId6eSBDEhxOqL37SSxWMTdqvc5bm6TfYChNPWc1BTw"
                },
                {
                        "c35e14ba2a2675bf6116aac781a8616986f0c2f515ff4764869a0df829cfc8ed",
                        "YbHdE1k2PkSLSYQAlo4wTUFmi2yJNqWHozTecjSpjdvmlqwjhHFgeFSgTMVHMk3u",
                        "a223da66f11617bb831d882dc784c64c3b2acec4acad91a05df3a8a358bf7139",
                        "bPmMPKTaHLrm2s4LGA0wnAR7ZwcdqrizHxVuDxK1ZvUy5MhCGqohtXld8fB4cfzm",
                        "cdhlkVkUmUNEyLHZSZyLK4uzqY5mEO2qLS8AAQn38Y9xuv8rgVhjCYIXxe22b6LG"
                },
                {
                        "c35e14ba2a2675bf6116aac781a8616986f0c2f515ff4764869a0df829cfc8ed",
                        "eIUYdytuTSZeYcfL2qcozS5jpvjLuNhZijGkcrTbZgUz9FgY77XmrvotD5IjFyRW",
                        "DM88Q0FiXkZe899lv2CynxmV4R5ViuZvVDC44wz2Ki7iFkdzm6nA2wSDMfceemsF",
                        "3bbff7bfbde437bcd75339bfe9061c7c9df6196b9d6f04d26d012327a5493458",
                        "cdhlkVkUmUNEyLHZSZyLK4uzqY5mEO2qLS8AAQn38Y9xuv8rgVhjCYIXxe22b6LG"
                },
                {
                        "PzKGDlWgqjPKUEIgGSO7Z9FHAU2EEz0ZM185bMnHYE1vD6cCuAbtpb50BuQIGq5L",
                        "MJ3NiAyWIASJcBSmrwqHULhcm29KA7mTZ98ebXkC3W5K0kGcKDXihntytlnfh3is",
                        "xiv8xu663ZbUOkdgaCr2hgId6eSBDEhxOqL37SSxWMTdqvc5bm6TfYChNPWc1BTw",
                        "a223da66f11617bb831d882dc784c64c3b2acec4acad91a05df3a8a358bf7139",
                        "qq9rOFBJ3a90O3Qass66CQYU9TAqCzHj40jK8Ci7HFpXRCsd0ypururq7luJboLY"
                },
                {
                        "a223da66f11617bb831d882dc784c64c3b2acec4acad91a05df3a8a358bf7139",
                        "3bbff7bfbde437bcd75339bfe9061c7c9df6196b9d6f04d26d012327a5493458",
                        "oQwKN4FFpJykXTjAslSI3bc1hfv7dCtHm968J0iwEHsgzu04VaRH68EJ9xIK3Pxv",
                        "PzKGDlWgqjPKUEIgGSO7Z9FHAU2EEz0ZM185bMnHYE1vD6cCuAbtpb50BuQIGq5L",
                        "pVYw4mPUYaN3rDA43e0YcMvP8ksHMGB536OucoScYlyBLl0Gme7qTfe8Fcp0rAOG"
                },
                {
                        "buHliPUUK2xXuusIRsaITcPummDOQSjWovCa3GAnxIiA6t2unEFP0POTgHRzRirs",
                        "v5TBDIrLhBxln8sGheoeeDuGjKYBG9mx8Q6SLLNWLSFT2AzltHMbwUmtOtzgztQR",
                        "MJ3NiAyWIASJcBSmrwqHULhcm29KA7mTZ98ebXkC3W5K0kGcKDXihntytlnfh3is",
                        "DM88Q0FiXkZe899lv2CynxmV4R5ViuZvVDC44wz2Ki7iFkdzm6nA2wSDMfceemsF",
                        "2ce6080ef342d4ef5949f84544d9f3f1bf7ac9389e3e489b2df9e5cd87524b7e"
                },
                {
                        "v5TBDIrLhBxln8sGheoeeDuGjKYBG9mx8Q6SLLNWLSFT2AzltHMbwUmtOtzgztQR",
                        "bPmMPKTaHLrm2s4LGA0wnAR7ZwcdqrizHxVuDxK1ZvUy5MhCGqohtXld8fB4cfzm",
                        "PzKGDlWgqjPKUEIgGSO7Z9FHAU2EEz0ZM185bMnHYE1vD6cCuAbtpb50BuQIGq5L",
                        "MJ3NiAyWIASJcBSmrwqHULhcm29KA7mTZ98ebXkC3W5K0kGcKDXihntytlnfh3is",
                        "DM88Q0FiXkZe899lv2CynxmV4R5ViuZvVDC44wz2Ki7iFkdzm6nA2wSDMfceemsF"
                },
                {
                        "YbHdE1k2PkSLSYQAlo4wTUFmi2yJNqWHozTecjSpjdvmlqwjhHFgeFSgTMVHMk3u",
                        "buHliPUUK2xXuusIRsaITcPummDOQSjWovCa3GAnxIiA6t2unEFP0POTgHRzRirs",
                        "a223da66f11617bb831d882dc784c64c3b2acec4acad91a05df3a8a358bf7139",
                        "xiv8xu663ZbUOkdgaCr2hgId6eSBDEhxOqL37SSxWMTdqvc5bm6TfYChNPWc1BTw",
                        "MJ3NiAyWIASJcBSmrwqHULhcm29KA7mTZ98ebXkC3W5K0kGcKDXihntytlnfh3is"
                },
                {
                        "b1320a18383386a9759f1c805e6eb57c9635103b686659c85e23c038dad46947",
                        "bPmMPKTaHLrm2s4LGA0wnAR7ZwcdqrizHxVuDxK1ZvUy5MhCGqohtXld8fB4cfzm",
                        "qq9rOFBJ3a90O3Qass66CQYU9TAqCzHj40jK8Ci7HFpXRCsd0ypururq7luJboLY",
                        "xiv8xu663ZbUOkdgaCr2hgId6eSBDEhxOqL37SSxWMTdqvc5bm6TfYChNPWc1BTw",
                        "2ce6080ef342d4ef5949f84544d9f3f1bf7ac9389e3e489b2df9e5cd87524b7e"
                },
                {
                        "a223da66f11617bb831d882dc784c64c3b2acec4acad91a05df3a8a358bf7139",
                        "pVYw4mPUYaN3rDA43e0YcMvP8ksHMGB536OucoScYlyBLl0Gme7qTfe8Fcp0rAOG",
                        "YbHdE1k2PkSLSYQAlo4wTUFmi2yJNqWHozTecjSpjdvmlqwjhHFgeFSgTMVHMk3u",
                        "buHliPUUK2xXuusIRsaITcPummDOQSjWovCa3GAnxIiA6t2unEFP0POTgHRzRirs",
                        "3bbff7bfbde437bcd75339bfe9061c7c9df6196b9d6f04d26d012327a5493458"
                },
                {
                        "2ce6080ef342d4ef5949f84544d9f3f1bf7ac9389e3e489b2df9e5cd87524b7e",
                        "bPmMPKTaHLrm2s4LGA0wnAR7ZwcdqrizHxVuDxK1ZvUy5MhCGqohtXld8fB4cfzm",
                        "pVYw4mPUYaN3rDA43e0YcMvP8ksHMGB536OucoScYlyBLl0Gme7qTfe8Fcp0rAOG",
                        "c35e14ba2a2675bf6116aac781a8616986f0c2f515ff4764869a0df829cfc8ed",
                        "xiv8xu663ZbUOkdgaCr2hgId6eSBDEhxOqL37SSxWMTdqvc5bm6TfYChNPWc1BTw"
                },
                {
                        "0QqASXStC1QaqZiYIdwUxUfjfbwQD2mP0QW1ZYJbrOHX5GJ3Xg3F3K63GK1gLkwC",
                        "MJ3NiAyWIASJcBSmrwqHULhcm29KA7mTZ98ebXkC3W5K0kGcKDXihntytlnfh3is",
                        "b1320a18383386a9759f1c805e6eb57c9635103b686659c85e23c038dad46947",
                        "YbHdE1k2PkSLSYQAlo4wTUFmi2yJNqWHozTecjSpjdvmlqwjhHFgeFSgTMVHMk3u",
                        "eIUYdytuTSZeYcfL2qcozS5jpvjLuNhZijGkcrTbZgUz9FgY77XmrvotD5IjFyRW"
                },
        };
        Logger.debug("seed: %1$s seed %% 20: %2$s", position, position % 20);
        // Example: position 45 selects row 45 % 20 = 5, so the text hashed is row 5 column 0, then
        // "45", then row 5 column 1.
        String preHash1 = salt[position % 20][0] + String.valueOf(position) + salt[position % 20][1];
        Logger.debug("preHash1: %1$s", preHash1);
        // hashHex yields 64 hex chars for SHA-256; after column 2 is appended, MD5 reduces the
        // whole to 32 hex chars.
        String hash = hashHex(hashHex(preHash1, "SHA256") + salt[position % 20][2], "MD5");
        Logger.debug("hash2: %1$s", hash);
        // With 32 MD5 hex chars, each half holds 16, and the halves are interleaved with columns 3
        // and 4 below.
        String substring1 = hash.substring(0, hash.length() / 2);
        String substring2 = hash.substring(hash.length() / 2);
        Logger.debug("leading : %1$s", substring1);
        Logger.debug("trailing: %1$s", substring2);

        String hash3hex = hashHex(salt[position % 20][3] + substring1 + salt[position % 20][4] + substring2, "SHA512");
        Logger.debug("hash3: %1$s", hash3hex);
        // The SHA-512 hex string has 128 chars; hexToKeyBytes keeps only its first 32, which give
        // 16 bytes.
        byte[] hash3 = hexToKeyBytes(hash3hex);
        Logger.debug("bytes: %1$s", Arrays.toString(toUnsignedIntArray(hash3)));

        return hash3;

    }

    /**
     * Requires at least 32 hex chars and turns the first 32 into exactly 16 bytes.
     * BigInteger.toByteArray adds a zero sign byte when the top bit is set: "80…" gives 17 bytes,
     * and stripping leaves 16. When the leading hex digits are zeros it gives fewer bytes, and
     * padding restores them. Either way the result is the 16 bytes the hex spells out.
     */
    public final byte[] hexToKeyBytes(String input) {
        input = input.substring(0, 32);
        byte[] raw = new BigInteger(input, 16).toByteArray();
        // strip leading zero bytes (e.g. the sign byte added by BigInteger)
        while (raw[0] == 0) {
            raw = ArrayUtils.remove(raw, 0);
        }
        // a hash that starts with a zero byte comes out shorter; pad it back to the 16 key bytes
        while (raw.length < 16) {
            raw = ArrayUtils.insert(0, raw, (byte) 0);
        }
        return raw;
    }

    /**
     * Works as both encryption and decryption, since XOR with the same keystream undoes itself.
     * The key must be a valid AES length (buildKeyBytes gives 16) and the IV must be 16 bytes
     * (deriveIv gives 16).
     */
    public final byte[] xorCipher(byte[] key, byte[] iv, byte[] source) {
        Logger.debug("en/decode with key: %1$s \niv: %2$s \ndata: %3$s", toUnsignedString(key), toUnsignedString(iv), toUnsignedString(source));
        // In CBC a zero block XORed with the IV is just the IV, so the first 16 bytes returned are
        // AES(key, iv), used here as the keystream.
        byte[] cipher = encryptBlock(key, iv);
        Logger.debug("cipher: %1$s", toUnsignedString(cipher));
        // Output is always 16 bytes. A source longer than 16 throws an index exception, and
        // positions past a shorter source stay zero.
        byte[] output = new byte[16];

        for (int i = 0; i < source.length; ++i)
            output[i] = (byte) (source[i] ^ cipher[i]);

        return output;
    }

    /**
     * The source must be at most 16 bytes, or the copy throws; a shorter source is zero-padded, so
     * 16 bytes are always masked. The result is 20 bytes: 16 masked bytes followed by the 4-byte
     * field that decrypt reads from offset 16.
     */
    public byte[] encrypt(byte[] source, String name) {

        byte[] buffer = new byte[16];
        System.arraycopy(source, 0, buffer, 0, source.length);


        // These ranges match the widths buildDecryptKey packs: 0..15999 fits in 14 bits (limit
        // 16383), reverse is 0 or 1 for one bit, and jump 0..255 fills 8 bits.
        int position = random.nextInt(16000);
        int reverse = random.nextInt(2);
        int jump = random.nextInt(256);

        byte[] iv = deriveIv(position, reverse, jump);
        byte[] decryptKey = buildDecryptKey(position, reverse, jump);

        return ArrayUtils.addAll(xorCipher(buildKeyBytes(name), iv, buffer), decryptKey);
    }

    /**
     * Collects 16 bytes by walking a ring of 16000 positions, each naming byte position % 16 of
     * seed hash position / 16. Example: start 100, jump 10, reverse 0. The walk takes hash 6 byte
     * 4, then position 110 gives hash 6 byte 14, then 120 gives hash 7 byte 8. A jump of 0 repeats
     * one byte sixteen times.
     */
    public final byte[] deriveIv(int position, int reverse, int jump) {
        byte[] iv = new byte[0];
        int factor = reverse == 0 ? 1 : -1;
        for (int i = 0; i < 16; ++i) {
            // Recomputed on every iteration, so one IV costs sixteen runs of the digest chain even
            // when consecutive steps land in the same hash.
            byte[] seedHash = deriveSeedHash(position / 16);
            int index = position % 16;
            Logger.debug("calculating iv for %1$s " +
                            "start hash is %2$s" +
                            " start index in hash is %3$s" +
                            " source is:\n%4$s\n" +
                            "using %5$s\n\n",
                    position,
                    position / 16,
                    position % 16,
                    Arrays.toString(toUnsignedIntArray(seedHash)),
                    seedHash[position % 16] & 0xff);

            iv = ArrayUtils.add(iv, seedHash[index]);
            // Java's % keeps the sign of the dividend, so stepping backwards can go negative.
            // Example: 5 - 10 = -5, and -5 % 16000 is -5, which the next line lifts to 15995.
            position = ((position + jump * factor) % 16000);
            if (position < 0) position += 16000;
        }
        return iv;
    }

    /**
     * Builds the 16-byte AES key from the name, so encrypt and decrypt must be given names that
     * reduce to the same bytes. A wrong name raises no error; it just yields different output.
     */
    public final byte[] buildKeyBytes(String name) {
        String nameWithoutPrefix;
        if (name.startsWith("myStone_")) {
            // replace removes every occurrence, not only the leading one: "myStone_xmyStone_"
            // becomes "x".
            nameWithoutPrefix = name.replace("myStone_", "");
        } else {
            nameWithoutPrefix = name;
        }
        Logger.debug("name: %1$s name without prefix: %2$s", name, nameWithoutPrefix);
        byte[] nameBytes = nameWithoutPrefix.getBytes(UTF8);
        byte[] bytes = "cAQR6PDZDR4GpWrHdp3i".getBytes(UTF8);
        byte[] keybytes = new byte[16];
        // The constant's first 16 bytes act as the default key, and the name bytes then overwrite
        // its start. Example: "ab" keeps constant bytes 2..15 after 'a' and 'b'. Names over 16
        // UTF-8 bytes are cut to 16.
        System.arraycopy(bytes, 0, keybytes, 0, 16);
        System.arraycopy(nameBytes, 0, keybytes, 0, Math.min(nameBytes.length, 16));
        Logger.debug("key bytes: %1$s", Arrays.toString(toUnsignedIntArray(keybytes)));
        return keybytes;
    }

    /**
     * Expects at least 20 bytes laid out as encrypt produced them. Returns 16 bytes, including the
     * zero padding encrypt added to a shorter original.
     */
    public byte[] decrypt(byte[] source, String stoneName) {
        byte[] meta = new byte[4];
        System.arraycopy(source, 16, meta, 0, 4);

        // Each getter runs extractFields again, so the same 4 bytes are decoded (and logged) three
        // times.
        int position = getSeed(meta);
        int jump = getJump(meta);
        int reverse = getReverse(meta);

        byte[] buffer = new byte[16];
        System.arraycopy(source, 0, buffer, 0, 16);

        byte[] iv = deriveIv(position, reverse, jump);

        return xorCipher(buildKeyBytes(stoneName), iv, buffer);
    }

    /**
     * Packs the 23 parameter bits into a 4-byte big-endian field. The bit-position table must stay
     * identical to the one in extractFields, or decrypt will recover different parameters.
     */
    public final byte[] buildDecryptKey(int position, int reverse, int jump) {
        // 1-based bit positions in the 32-bit key: 14 seed bits, 1 reverse bit, 8 jump bits
        int keyBitPositions[] = new int[]{
                20, 25, 29, 21,
                4, 11, 30, 13,
                6, 2, 23, 9,
                12, 3, 15, 7,
                18, 14, 19, 24,
                22, 26, 31
        };
        // Starts from 32 random '0'/'1' chars. The 9 positions missing from the table (1, 5, 8,
        // 10, 16, 17, 27, 28 and 32) keep their random bits, so encrypting the same parameters
        // twice gives different fields.
        StringBuilder decryptKey = randomBits();
        // Zero-padded to 14 chars, most significant first. A position of 16384 or more gives a
        // longer string whose first 14 chars would be stored, losing the low bits.
        String seed_str = String.format("%14s", Integer.toBinaryString(position & 0xFFFF)).replace(' ', '0');
        // Only the first char is used, so reverse must be 0 or 1; larger values would store just
        // the leading binary digit.
        String reverse_str = String.format("%1s", Integer.toBinaryString(reverse & 0b11111111));
        String jump_str = String.format("%8s", Integer.toBinaryString(jump & 0b11111111)).replace(' ', '0');

        Logger.debug("seed: %1$s binary: %2$s", position, seed_str);
        Logger.debug("reverse: %1$s binary: %2$s", reverse, reverse_str);
        Logger.debug("jump: %1$s binary: %2$s", jump, jump_str);
        // Char i of the value string goes to 1-based position keyBitPositions[i]. Example:
        // position 5 is "00000000000101", so indices 11 and 13 put '1' at positions 9 and 3, and
        // all other seed positions get '0'.
        for (int i = 0; i < 23; i++) {
            int bitPosition = keyBitPositions[i];
            if (i < 14) {
                decryptKey.setCharAt(bitPosition - 1, seed_str.charAt(i));
            } else if (i == 14) {
                decryptKey.setCharAt(bitPosition - 1, reverse_str.charAt(0));
            } else if (i > 14) {
                decryptKey.setCharAt(bitPosition - 1, jump_str.charAt(i - 15));
            }

        }
        // Char 0 becomes the top bit of byte 0. When that random bit is '1', intValue is negative,
        // but the four bytes written keep the same bit pattern, which is all extractFields reads.
        int decryptKeyInt = new BigInteger(decryptKey.toString(), 2).intValue();
        byte[] result = new byte[4];
        ByteBuffer.wrap(result).order(ByteOrder.BIG_ENDIAN).asIntBuffer().put(decryptKeyInt);
        Logger.debug("decryptKey: %1$s as int: %2$s", decryptKey, decryptKeyInt);
        Logger.debug("decryptKey as byte[]: %1$s", Arrays.toString(toUnsignedIntArray(result)));
        return result;
    }

    /**
     * Produces 32 spaces with '_' at each 1-based position. It is logged after 17 spaces, the
     * width of "extracted binary ", so the marks line up under the bits they select.
     */
    public final String formatPositionMask(int[] keyBitPositions) {
        StringBuilder buffer = new StringBuilder(32);
        for (int i = 0; i < 32; i++) {
            buffer.append(" ");
        }
        for (int i : keyBitPositions) {
            buffer.setCharAt(i - 1, '_');
        }
        return buffer.toString();
    }

    /**
     * Holds one char per bit; index 0 is the most significant bit of the packed int.
     */
    public final StringBuilder randomBits() {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            buffer.append(random.nextInt(2));
        }
        return buffer;
    }

    public static String toUnsignedString(byte[] array) {
        return Arrays.toString(toUnsignedIntArray(array));
    }

    /**
     * Like getReverse and getSeed, decodes the whole field and returns one entry of extractFields'
     * {seed, reverse, jump} array.
     */
    public final int getJump(byte[] buffer) {
        return extractFields(buffer)[2];
    }

    public final int getReverse(byte[] buffer) {
        return extractFields(buffer)[1];
    }

    public final int getSeed(byte[] buffer) {
        return extractFields(buffer)[0];
    }

    public final int[] extractFields(byte[] arr) {
        // The inverse of buildDecryptKey, and this table must match the one there. arr needs at
        // least 4 bytes, since position 31 is read; any extra bytes lengthen the bit string but
        // are never read.
        int keyBitPositions[] = new int[]{
                20, 25, 29, 21,
                4, 11, 30, 13,
                6, 2, 23, 9,
                12, 3, 15, 7,
                18, 14, 19, 24,
                22, 26, 31
        };
        Logger.debug("decrypt key : %1$s", toUnsignedString(arr));
        String binary = "";
        for (byte b : arr) {
            // Pads each byte to 8 bits so bit k of the string is always bit k of the field;
            // without padding, 0x05 would add only "101".
            binary += String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0');
        }
        Logger.debug("                 %1$s", formatPositionMask(keyBitPositions));
        Logger.debug("extracted binary %1$s", binary);
        String seed_str = ""; // 14 - 0 - 13
        String reverse_str = ""; // 14
        String jump_str = ""; // 15 - 8 - 15-22

        // Runs over every bit but only indices 0..22 read anything; later iterations do nothing.
        for (int i = 0; i < binary.length(); i++) {
            if (i < 14) {
                seed_str += binary.charAt(keyBitPositions[i] - 1);
            } else if (i == 14) {
                reverse_str += binary.charAt(keyBitPositions[i] - 1);
            } else if (i > 14 && i <= 22) {
                jump_str += binary.charAt(keyBitPositions[i] - 1);
            }
        }
        int seed = Integer.valueOf(seed_str, 2);
        // Parsed as decimal, which is fine for the single char "0" or "1". Round trip: position 5,
        // reverse 1, jump 10 pack into a field that yields {5, 1, 10} here, whatever the filler
        // bits were.
        int reverse = Integer.valueOf(reverse_str);
        int jump = Integer.valueOf(jump_str, 2);
        Logger.debug("seed string: %1$s int: %2$s", seed_str, seed);
        Logger.debug("reverse string: %1$s int: %2$s", reverse_str, reverse);
        Logger.debug("jump string: %1$s int: %2$s", jump_str, jump);
        return new int[]{seed, reverse, jump};
    }

    /**
     * Masking with 0xff turns Java's signed bytes into 0..255 for logging, so byte -1 shows as
     * 255.
     */
    public static int[] toUnsignedIntArray(byte[] in) {
        int[] buffer = new int[in.length];
        for (int i = 0; i < in.length; i++) {
            buffer[i] = in[i] & 0xff;
        }
        return buffer;
    }

    /**
     * The zero block plus a full padding block makes 32 output bytes; xorCipher uses only the
     * first 16. Any provider or key failure is logged and rethrown as IllegalStateException.
     */
    public static byte[] encryptBlock(byte[] key, byte[] iv) {
        try {
            byte[] buffer = new byte[16];
            Arrays.fill(buffer, (byte) 0);
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
            return cipher.doFinal(buffer);
        } catch (Exception ex) {
            Logger.error(ex, "error while encrypting stuff");
            throw new IllegalStateException("error while encrypting stuff", ex);
        }
    }

    /**
     * Returns lowercase hex, two chars per digest byte. Adding 0x100 forces three hex digits, and
     * dropping the first keeps a leading zero: 0x0a becomes "10a", then "0a". An unknown algorithm
     * name ends in IllegalStateException.
     */
    public static String hashHex(String input, String algorithm) {
        MessageDigest mDigest = null;
        try {
            mDigest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (mDigest == null) {
            throw new IllegalStateException("no message digest " + algorithm);
        }
        mDigest.reset();
        byte[] result = mDigest.digest(input.getBytes(UTF8));
        StringBuilder sb = new StringBuilder();
        for (byte element : result) {
            sb.append(Integer.toString((element & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    public void noOp() {

    }


}
