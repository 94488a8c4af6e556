package com.welviro.dmi;

/**
 * The 6-byte DMI address, given either as bytes or as colon-separated hex like "9b:61:86:d5:76:8a".
 */
public class Dmi_SerialNumber {
    /** Passed as is to the native layer. */
    final byte[] bytes;

    public Dmi_SerialNumber(String colonSeparatedHex) {
        String[] parts = colonSeparatedHex.split(":");
        if (parts.length != 6)
            throw new IllegalArgumentException("Not a 6-byte serial number: " + colonSeparatedHex);
        bytes = new byte[6];
        // "8a" parses to 138 and is stored as byte -118; a part that is not hex throws
        // NumberFormatException.
        for (int i = 0; i < 6; i++)
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
    }

    public Dmi_SerialNumber(byte[] bytes) {
        if (bytes.length != 6)
            throw new IllegalArgumentException("A serial number has 6 bytes, got " + bytes.length);
        // Copied, so later changes to the caller's array leave this number unchanged.
        this.bytes = bytes.clone();
    }

    /** Lower-case hex, e.g. "0a:0b:0c:0d:0e:0f". */
    public String colonSeparatedString() {
        // Formatter prints a negative byte unsigned, so -118 gives "8a".
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]);
    }
}
