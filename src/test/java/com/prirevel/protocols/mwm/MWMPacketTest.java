/*
 * Checks MWMPacket's frame both ways: a frame built from class, command and payload must match the
 * bytes above, the same bytes must parse back into those fields, and a frame whose check byte is
 * wrong yields no payload.
 */
package com.prirevel.protocols.mwm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MWMPacketTest {

    // 01 L class cmd payload X, with X = 0xFF ^ 05 ^ 01 ^ 02 ^ 10 ^ 20
    private static final byte[] FRAME = {0x01, 0x05, 0x01, 0x02, 0x10, 0x20, (byte) 0xC9};

    @Test
    public void builtFrameCarriesLengthAndChecksumAndParsesBack() {
        // Length 0x05 counts class, command, the two payload bytes and the check byte.
        assertArrayEquals(FRAME, new MWMPacket((byte) 0x01, (byte) 0x02, new byte[]{0x10, 0x20}).asByteArray());

        MWMPacket received = new MWMPacket(FRAME);
        assertEquals(1, received.getCommandClass());
        assertEquals(2, received.getCommand());
        assertArrayEquals(new byte[]{0x10, 0x20}, received.getPayLoad());
    }

    @Test
    public void receivedFrameWithBadChecksumIsRejected() {
        byte[] bad = FRAME.clone();
        bad[bad.length - 1] ^= 0x01;
        // One flipped bit in the check byte is enough for the payload to come back null.
        assertNull(new MWMPacket(bad).getPayLoad());
    }
}
