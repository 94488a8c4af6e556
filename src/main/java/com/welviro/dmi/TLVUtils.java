package com.welviro.dmi;

import java.util.Arrays;

/**
 * Encoding of one TLV: a 1-byte tag, a 1-byte length, then length bytes of value.
 */
class TLVUtils {
    final int tag;
    final int length;
    final byte[] value;
    /** The whole encoded TLV: tag, length and value. */
    final byte[] bytes;
    /** Bytes that followed this TLV in the parsed buffer. */
    private final byte[] trailing;

    /**
     * Parses the first TLV in data; the rest is kept as trailing bytes. A buffer shorter than its
     * length byte says gives a shorter value.
     */
    TLVUtils(byte[] data) {
        // An empty buffer gives tag 0 and empty value, bytes and trailing, without an exception.
        tag = data.length > 0 ? data[0] & 0xFF : 0;
        int start = Math.min(2, data.length);
        // Example: {0x01, 0x03, a, b, c, d} gives value {a, b, c} and trailing {d}; {0x01, 0x05,
        // a} gives the 1-byte value {a}.
        int end = data.length > 1 ? Math.min(start + (data[1] & 0xFF), data.length) : start;
        value = Arrays.copyOfRange(data, start, end);
        // The actual value size, so it can be below the length byte.
        length = value.length;
        bytes = Arrays.copyOfRange(data, 0, end);
        trailing = Arrays.copyOfRange(data, end, data.length);
    }

    TLVUtils(int tag, byte[] value) {
        // The length must fit the single length byte, 0 to 255.
        if (value.length > 0xFF)
            throw new IllegalArgumentException("TLV value too long: " + value.length);
        this.tag = tag & 0xFF;
        this.length = value.length;
        // Kept as given, not copied; bytes holds its own copy.
        this.value = value;
        bytes = new byte[2 + value.length];
        bytes[0] = (byte) tag;
        bytes[1] = (byte) value.length;
        System.arraycopy(value, 0, bytes, 2, value.length);
        trailing = new byte[0];
    }

    /** The children, encoded one after the other, form the value. */
    TLVUtils(int tag, TLV[] children) {
        this(tag, TLV.TlvToBytes(Arrays.asList(children)));
    }

    /** Little-endian, without high zero bytes but at least one byte; a negative number takes 4. */
    static byte[] IntToBytes(int number) {
        // e.g. 0x1234 gives {0x34, 0x12} and 0 gives {0x00}.
        int n = 1;
        while (n < 4 && (number >>> (8 * n)) != 0) n++;
        byte[] result = new byte[n];
        for (int i = 0; i < n; i++)
            result[i] = (byte) (number >>> (8 * i));
        return result;
    }

    byte[] trailingBytes() {
        return trailing;
    }

    byte[] asBytes() {
        return bytes;
    }

    String toDebugString() {
        return "TLV " + Integer.toHexString(tag) + " Tag, " + length + " (length), "
                + DanaUtils.byteArrayToHexString(value) + "(value)";
    }
}
