/*
 * Tests the DMI encodings: TLV building and parsing, including nested children and bytes after a
 * TLV, little-endian integers, and the serial number's string and byte forms.
 */
package com.welviro.dmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DmiEncodingTest {

    /**
     * Keeps the low 8 bits of each int, so values such as 0x9b need no cast.
     */
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
        return r;
    }

    @Test
    public void tlvWithChildrenIsTagLengthValueAndParsesBack() {
        TLV parent = new TLV(0x05, new TLV(1, b(0x0A)), new TLV(2, new TLV[0]));
        // Parent length 5 = child 1 (01 01 0A, 3 bytes) + empty child 2 (02 00, 2 bytes).
        assertArrayEquals(b(0x05, 0x05, 0x01, 0x01, 0x0A, 0x02, 0x00), parent.asBytes());

        TLV parsed = new TLV(b(0x05, 0x05, 0x01, 0x01, 0x0A, 0x02, 0x00, 0x07, 0x01, 0x09));
        assertEquals(5, parsed.tag);
        assertEquals(5, parsed.length);
        assertArrayEquals(b(0x01, 0x01, 0x0A, 0x02, 0x00), parsed.value);
        // Bytes after tag, length and value are kept as trailing bytes, and a lookup by tag on the
        // parsed TLV finds tag 7 among them.
        assertArrayEquals(b(0x07, 0x01, 0x09), parsed.trailingBytes());
        assertEquals(9, parsed.getTLvFromTag(7).valueAsNumber());
        assertEquals(0x0A, parsed.valueAsTLV().getTLvFromTag(1).valueAsNumber());
    }

    @Test
    public void numbersAreLittleEndianAndRoundTrip() {
        // 2018 = 0x07E2, written low byte first: E2 07.
        assertArrayEquals(b(0xE2, 0x07), TLVUtils.IntToBytes(2018));
        // Zero, a negative number and Integer.MAX_VALUE make sure that all four bytes and the sign
        // round-trip.
        for (int v : new int[]{0, 200, 2018, 0x123456, -3600, Integer.MAX_VALUE})
            assertEquals(v, new TLV(1, v).valueAsNumber());
    }

    @Test
    public void serialNumberStringAndBytesAgree() {
        byte[] bytes = b(0x9b, 0x61, 0x86, 0xd5, 0x76, 0x8a);
        assertArrayEquals(bytes, new Dmi_SerialNumber("9b:61:86:d5:76:8a").bytes);
        assertEquals("9b:61:86:d5:76:8a", new Dmi_SerialNumber(bytes).colonSeparatedString());
    }
}
