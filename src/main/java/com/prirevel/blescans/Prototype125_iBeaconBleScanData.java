package com.prirevel.blescans;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

import com.prirevel.keys.DLKey;

/**
 * A variant of MWMBleScanData. It takes lock state and key type from the upper four bits of raw
 * byte 22. It inclusion-ready status comes from an underscore in the name. It gives fixed answers
 * for battery, calibration, time reliability, brake-and-go-back and auto-lock.
 */
class Prototype125_iBeaconBleScanData extends MWMBleScanData {
   private int mLockState;
    public Prototype125_iBeaconBleScanData(byte[] rawManufacturerData, BluetoothDevice device) {
        super(rawManufacturerData, device);
        // Computed once from raw byte 22, so raw data needs at least 23 bytes; for example 0x25
        // gives lock state 2.
        mLockState = (int) GetBits(rawManufacturerData[22],7,4 );
    }

    @Override
    public DLKey.DLKeyType getKeyType(){
        //noinspection UnnecessaryLocalVariable
        final int f = (int) GetBits(rawManufacturerData[22],7,4 );
        // A value of 1 maps to V1 and 2 to V2; any other value falls back to V1.
        if(f==1){
            return DLKey.DLKeyType.V1;
        }else if(f==2){
            return DLKey.DLKeyType.V2;
        }
        return DLKey.DLKeyType.V1;
    }

    @Override
    public int getLockState() {
        return mLockState;
    }

    public Prototype125_iBeaconBleScanData(Parcel p) {
        super(p);
        // Recomputed from the restored raw bytes, since mLockState is not in the parcel.
        mLockState = (int) GetBits(rawManufacturerData[22],7,4 );
    }

    @Override
    public int getDesignId() {
        return super.getDesignId();
    }

    @Override
    public boolean inclusionReady(){
        // Needs a non-null local name.
        return localName.contains("_");
    }
    // Returns the upper nibble of the low byte; MSB and LSB are not used.
    public static long GetBits(long data, int MSB, int LSB)
    {
        long Num = data;
        long Mask1 = 0xF0;

        // The mask also clears the sign bits of a negative byte: 0xA5, widened to -91, becomes
        // 0xA0, and the shift gives 10.
        return (Num&Mask1)>>4;
    }

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public boolean getValidCalibration() {
        return true;
    }

    @Override
    public int getBatteryLevel() {
        return -1;
    }

    @Override
    public boolean isBrakeAndGoBack() {
        return false;
    }

    @Override
    public boolean isAutoLockEnabled() {
        return false;
    }

    @Override
    public boolean isTimeReliable() {
        return true;
    }

}
