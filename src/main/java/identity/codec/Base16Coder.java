package identity.codec;

import java.util.HexFormat;

/**
 * Turns bytes into a hex string and back.
 */
public class Base16Coder {

    public static String encodeBytes(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    // Throws IllegalArgumentException on an odd length or a character that is not hex.
    public static byte[] decodeBytes(String hex) {
        return HexFormat.of().parseHex(hex);
    }
}
