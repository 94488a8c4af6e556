/*
 * Scan data for a device recognised only by its advertised name, whose id is a serial number
 * supplied through the chained dmiSerialNumber setter rather than parsed from the record bytes.
 */
package com.prirevel.blescans;

import android.bluetooth.BluetoothDevice;

public class BuggyDFUBleScanData extends DFUBleScanData {

    private String dmiSerialNumber;

    public BuggyDFUBleScanData dmiSerialNumber(String dmiSerialNumber) {
        this.dmiSerialNumber = dmiSerialNumber;
        return this;
    }
    public BuggyDFUBleScanData(byte[] polyManufactureSpecific, BluetoothDevice device) {
        super(polyManufactureSpecific, device);
    }

    @Override
    public String getDeviceId() {
        // Without a serial, a stack trace is printed, not thrown, and a fixed placeholder id is
        // returned.
        if (dmiSerialNumber == null) {
            new RuntimeException("ERROR! -- Hey, yeah,... about that, see there is an error in less than 999 DanaPadV3s where you cannot read the dmi serial number from the advertisement data. So there but trust me; this is a DFU device and you should upgrade the firmware").printStackTrace();
            return "it's a Lemon Dfu device";
        }
        return dmiSerialNumber;
    }
}
