package com.t4l.awt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 encoding, and a reversible encoding for strings (like saved passwords) that should
 * not be stored as plain text. The string encoding only hides the text from a casual reader;
 * it is not real encryption.
 */
public class Encrypt {

    /** Returns the bytes as base64 text (no line breaks). */
    public static String base64Encode(byte[] data) throws IOException {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Returns the bytes of base64 text. Line breaks and other white space are ignored. */
    public static byte[] base64Decode(String s) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            IOException e2 = new IOException("The text is not base64 data.");
            e2.initCause(e);
            throw e2;
        }
    }

    /** Encodes a string reversibly. decodeString() gives the original string back. */
    public static String encodeString(String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        mix(b);
        return base64Encode(b);
    }

    /** Returns the string that encodeString() was given. */
    public static String decodeString(String s) throws IOException {
        byte[] b = base64Decode(s);
        mix(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** XORs each byte with a byte from a fixed pseudo-random sequence. Applying this twice
     * restores the original bytes.
     */
    private static void mix(byte[] b) {
        int state = 0x2545F491;
        for (int a = 0; a < b.length; a++) {
            state ^= state << 13;
            state ^= state >>> 17;
            state ^= state << 5;
            b[a] = (byte) (b[a] ^ state);
        }
    }
}
