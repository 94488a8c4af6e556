/*
 * Static byte helpers for building and inspecting binary payloads: XOR, hex and binary text, SHA-1
 * digests, and big-endian packing between integers and bytes. The only shared data is a constant
 * hex digit table.
 */
package com.prirevel.utils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class ByteUtils {
    // XOR two byte arrays
    public static byte[] xor(byte[] a, byte[] b) {
        // The result is as long as the longer input, and missing bytes of the shorter one count as
        // zero, so {1,2,3} with {1} gives {0,2,3}.
        byte[] data = new byte[Math.max(a.length, b.length)];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((i < a.length ? a[i] : 0) ^ (i < b.length ? b[i] : 0));
        }
        return data;
    }

    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Each byte becomes two uppercase hex digits and a space, so {0x0A, 0xFF} gives "0A FF " with
     * a trailing space.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }

        char[] hexChars = new char[bytes.length * 3];
        for (int j = 0; j < bytes.length; j++) {
            // Masking stops sign extension, so negative bytes index the table as 0..255.
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    public static byte[] longTo4Bytes(long input) {
        ByteBuffer b = ByteBuffer.allocate(Long.SIZE / 8);
        b.putLong(input);
        // putLong writes big-endian, so bytes 4..7 are the low 32 bits: 0x100000002L gives {00,
        // 00, 00, 02}, and the high half is dropped.
        return Arrays.copyOfRange(b.array(), 4, 8);
    }

    /**
     * Returns the 20-byte SHA-1 digest, or null when SHA-1 is unavailable, so callers must handle
     * null.
     */
    public static byte[] sha1payload(byte[] payload) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(payload, 0, payload.length);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String toBinary(byte input) {
        // Leading zeros are not kept: byte 5 gives "101", and the mask makes byte -1 give eight
        // ones.
        return Integer.toBinaryString(input & 0xFF);
    }

    /**
     * Big-endian with a sign-extended first byte, giving a signed 16-bit value: a = 0xFF, b = 0x01
     * gives -255.
     */
    public static int duppelBytesToInt(byte a, byte b) {
        int ret = 0;
        ret |= a;
        ret <<= 8;
        ret |= b & 0xFF;
        return ret;
    }

    /**
     * Same scheme over four bytes with a sign-extended: four 0xFF bytes give -1, not 4294967295.
     */
    public static long quadrupelBytesToLong(byte a, byte b, byte c, byte d) {
        long ret = 0;
        ret |= a;
        ret <<= 8;
        ret |= b & 0xFF;
        ret <<= 8;
        ret |= c & 0xFF;
        ret <<= 8;
        ret |= d & 0xFF;
        return ret;
    }
}
