/*
 * Scan data for a device advertising the DFU payload version, whose only usable value is a device
 * id built from six bytes of its manufacturer data. The constructor strips the type byte and the
 * two company identifier bytes from the raw entry. getDeviceId formats the bytes that follow the
 * version byte once and caches the result.
 */
package com.prirevel.blescans;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

import java.util.Arrays;

public class DFUBleScanData extends DLBleScanData {


    public static final Creator<DMIBleScanData> CREATOR = new Creator<DMIBleScanData>() {
        @Override
        public DMIBleScanData createFromParcel(final Parcel in) {
            throw new NoSuchMethodError("method CREATOR.createFromParcel() not implemented in class DFUBleScanData");
        }

        @Override
        public DMIBleScanData[] newArray(int size) {
            throw new NoSuchMethodError("method CREATOR.newArray() not implemented in class DFUBleScanData");
        }
    };
    /**
     * Raw entries begin with the 0xff type byte and two company identifier bytes, so offset 3 puts
     * the payload version byte at index 0.
     */
    private static final int SUB_ARRAY_OFFSET = 3;
    private byte[] manufactureSpecificDataBytes;
    private String serialNumber;

    public DFUBleScanData(byte[] polyManufactureSpecificDataBytes, BluetoothDevice name) {
        // The device must be non-null because its name is read here, and rawManufacturerData must
        // be non-null for the copy.
        super(polyManufactureSpecificDataBytes, name.getName());
        manufactureSpecificDataBytes = Arrays.copyOfRange(rawManufacturerData, SUB_ARRAY_OFFSET, rawManufacturerData.length);
    }

    @Override
    public String getDeviceId() {
        if (serialNumber == null) {
            // Indices 1 to 6 skip the version byte; Arrays.copyOfRange pads with zeros when the
            // entry is shorter, and those show as "00" pairs.
            final byte[] serialNumberBytes = Arrays.copyOfRange(manufactureSpecificDataBytes, 1, 7);
            // A byte passed to %02x prints as two unsigned hex digits, so {0x01, 0xab, 0x00, 0x10,
            // 0xff, 0x7f} gives "01:ab:00:10:ff:7f".
            serialNumber = String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                    serialNumberBytes[0],
                    serialNumberBytes[1],
                    serialNumberBytes[2],
                    serialNumberBytes[3],
                    serialNumberBytes[4],
                    serialNumberBytes[5]);
        }
        return serialNumber;
    }

    @Override
    public int getLockState() {
        throw new NoSuchMethodError("method getLockState() not implemented in class DFUBleScanData");
    }

    @Override
    public boolean isBrakeAndGoBack() {
        throw new NoSuchMethodError("method isBrakeAndGoBack() not implemented in class DFUBleScanData");
    }

    @Override
    public boolean isAutoLockEnabled() {
        throw new NoSuchMethodError("method isAutoLockEnabled() not implemented in class DFUBleScanData");
    }

    @Override
    public int getBatteryLevel() {
        throw new NoSuchMethodError("method getBatteryLevel() not implemented in class DFUBleScanData");
    }

    @Override
    public boolean getValidCalibration() {
        throw new NoSuchMethodError("method getValidCalibration() not implemented in class DFUBleScanData");
    }

    @Override
    public boolean isTimeReliable() {
        throw new NoSuchMethodError("method isTimeReliable() not implemented in class DFUBleScanData");
    }

    @Override
    public boolean isBlock2Blocked() {
        throw new NoSuchMethodError("method isBlock2Blocked() not implemented in class DFUBleScanData");
    }

    @Override
    public int describeContents() {
        throw new NoSuchMethodError("method describeContents() not implemented in class DFUBleScanData");
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        throw new NoSuchMethodError("method writeToParcel() not implemented in class DFUBleScanData");
    }
}
