/*
 * Tests that DLBleScanData.parseData picks the scan-data subclass from a raw advertising record,
 * and reads lock state and battery only from content it accepts. The helpers build each record as
 * a flags AD structure followed by a manufacturer-specific one. MWM records are read only when a
 * marker byte is right, and DMI records only when a CRC over their content matches. Robolectric
 * supplies the platform BluetoothAdapter that hands out the BluetoothDevice parseData takes.
 */
package com.prirevel.blescans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DLBleScanDataTest {

    /**
     * AD structure of length 2, type 0x01 (Flags), value 0x06; every record starts with it, so the
     * manufacturer structure begins at offset 3.
     */
    private static final byte[] FLAGS = {0x02, 0x01, 0x06};

    /**
     * Robolectric's shadow adapter creates the device for this fixed address; parseData needs one,
     * but no test checks it.
     */
    private static BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF");
    }

    /**
     * Concatenates flags, header and body; the header's first byte is the AD length and must count
     * everything after itself, e.g. MWM 0x15 = 21 = 4 header bytes (FF C8 01 01) + 17 body bytes.
     */
    private static byte[] record(byte[] header, byte[] body) {
        byte[] r = new byte[FLAGS.length + header.length + body.length];
        System.arraycopy(FLAGS, 0, r, 0, FLAGS.length);
        System.arraycopy(header, 0, r, FLAGS.length, header.length);
        System.arraycopy(body, 0, r, FLAGS.length + header.length, body.length);
        return r;
    }

    /** 15 FF C8 01 01 meta, then the 16-byte block: AE, latched, battery, design id, ... */
    private static byte[] mwmRecord(byte marker) {
        // One meta byte, then the 16-byte block at body[1..16]; bytes past the design id stay
        // zero.
        byte[] body = new byte[17];
        body[0] = 0x03;                   // meta: plaintext
        body[1] = marker;
        body[2] = 0x01;                   // latched
        body[3] = 87;                     // battery
        body[4] = 10;                     // design id
        return record(new byte[]{0x15, (byte) 0xFF, (byte) 0xC8, 0x01, 0x01}, body);
    }

    @Test
    public void mwmPlaintextBlockGivesLatchedStateAndBattery() {
        DLBleScanData data = DLBleScanData.parseData(mwmRecord((byte) 0xAE), device());
        assertTrue(data instanceof MWMBleScanData);
        assertEquals(1, data.getLockState());
        assertEquals(87, data.getBatteryLevel());
    }

    @Test
    public void mwmBlockWithoutMarkerIsNotRead() {
        // With the marker 0x00 instead of 0xAE the block is not read, so the lock state stays -1.
        assertEquals(-1, DLBleScanData.parseData(mwmRecord((byte) 0x00), device()).getLockState());
    }

    /** CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF, bitwise. */
    private static int crc16(byte[] data, int from, int to) {
        // Each byte is XORed into the high byte, then shifted out bit by bit; the mask keeps the
        // register at 16 bits after each shift.
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++)
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
        }
        return crc;
    }

    /** 1B FF C8 01, then 02, serial[6], one byte, and the 16-byte content. */
    private static byte[] dmiRecord(boolean validCrc) {
        // 0x02, serial at body[1..6], one zero byte at body[7], content at body[8..23]; 0x1B = 27
        // = 3 header bytes after the length + 24.
        byte[] body = new byte[24];
        body[0] = 0x02;
        byte[] serial = {(byte) 0x9b, 0x61, (byte) 0x86, (byte) 0xd5, 0x76, (byte) 0x8a};
        System.arraycopy(serial, 0, body, 1, 6);
        byte[] content = new byte[16];
        content[6] = 64;                  // battery %
        content[10] = 0x01;               // lock flags: locked
        // The CRC covers content[2..15] and is stored little endian in content[0..1], e.g. 0x1234
        // gives 34 12; XOR with 1 flips its lowest bit so the check is sure to fail.
        int crc = crc16(content, 2, 16) ^ (validCrc ? 0 : 1);
        content[0] = (byte) crc;
        content[1] = (byte) (crc >> 8);
        System.arraycopy(content, 0, body, 8, 16);
        return record(new byte[]{0x1B, (byte) 0xFF, (byte) 0xC8, 0x01}, body);
    }

    @Test
    public void dmiContentWithMatchingCrcIsReadAsPlaintext() {
        DLBleScanData data = DLBleScanData.parseData(dmiRecord(true), device());
        assertTrue(data instanceof DMIBleScanData);
        // The device id is the six serial bytes as lowercase hex, colon-separated.
        assertEquals("9b:61:86:d5:76:8a", data.getDeviceId());
        assertEquals(1, data.getLockState());
        assertEquals(64, data.getBatteryLevel());
    }

    @Test
    public void dmiContentWithWrongCrcIsTreatedAsEncrypted() {
        DLBleScanData data = DLBleScanData.parseData(dmiRecord(false), device());
        assertEquals(-1, data.getLockState());
    }
}
