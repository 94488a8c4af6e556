/*
 * Reads lock status from MWM advertisements through decryptIfNecessary, which each getter calls
 * first. That method takes the bytes after the first four and handles only a 17-byte payload. The
 * first byte is kept as mwmMetaByte. Its top bit chooses between copying plain data that starts
 * with a marker byte and a one-time AES-CBC decryption under the inherited advertisementKey,
 * guarded by the inherited wasDecrypted flag. Getters read fixed positions of the resulting
 * 16-byte decryptedData and return -1 or false while it is null. The device id is the Bluetooth
 * address, and parcelling carries only name, raw bytes and id, so decrypted state is rebuilt on
 * first use.
 */
package com.prirevel.blescans;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.prirevel.utils.ByteUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Scan data from MWM advertisements; the payload may be AES-encrypted with the advertisement key.
 */
@SuppressWarnings("NullableProblems")
public class MWMBleScanData extends DLBleScanData{

    /**
     * Positions within decryptedData. Position 0 holds the marker byte, because the plain path
     * copies from the marker onwards.
     */
    static private final int ADVERTISEMENT_INDEX_LOCK_STATE         = 0x01 ;
    static private final int ADVERTISEMENT_INDEX_BATTERY_LEVEL      = 0x02 ;
    static private final int ADVERTISEMENT_INDEX_DESIGN_ID          = 0x03 ;
    static private final int ADVERTISEMENT_INDEX_CONTENT_FLAGS      = 0x04 ;

    private byte[] decryptedData;
    private String deviceId;
    /**
     * Bit 0x80 selects the encrypted layout; for design ids of 9 and above, bits 0x01, 0x02 and
     * 0x10 feed inclusionReady, slekIsSet and isZWaveEnabled. It stays 0 until a 17-byte payload
     * has been seen.
     */
    private byte mwmMetaByte;
    /**
     * For example, 21 raw bytes leave a 17-byte payload, which is accepted; any other length
     * leaves decryptedData null.
     */
    private static final int SUB_ARRAY_OFFSET = 4;

    protected MWMBleScanData(byte[] rawManufacturerData, BluetoothDevice device) {
        super(rawManufacturerData, device.getName());
        this.deviceId = device.getAddress();
    }

    @Override
    public int getLockState(){
        decryptIfNecessary();
        // Gives 1 when bit 0 of byte 1 is set, 0 when it is clear, and -1 with no decrypted data.
        return decryptedData!=null ? (decryptedData[1] & 0x01)!=0 ? 1 : 0 : -1;
    }


    @Override
    public int getBatteryLevel() {
        decryptIfNecessary();
        // The byte is widened with its sign, so a stored value above 127 comes out negative.
        return decryptedData != null ? decryptedData[ADVERTISEMENT_INDEX_BATTERY_LEVEL] : -1;
    }

    @Override
    public boolean isBrakeAndGoBack() {
        decryptIfNecessary();
        // Flag byte layout used by these getters: 0x01 auto-lock, 0x02 brake-and-go-back, 0x04
        // time reliable, 0x10 block-to-block.
        return decryptedData!=null && (decryptedData[ADVERTISEMENT_INDEX_CONTENT_FLAGS] & 0x02 ) == 0x02;
    }

    @Override
    public boolean isAutoLockEnabled() {
        decryptIfNecessary();
        return decryptedData!=null && (decryptedData[ADVERTISEMENT_INDEX_CONTENT_FLAGS] & 0x01) == 0x01;
    }
    @Override
    public boolean getValidCalibration() {
        decryptIfNecessary();
        return reliableCalibrationSinceReset();
    }
    private boolean reliableCalibrationSinceReset(){
        decryptIfNecessary();
        // Bit 0x04 of byte 9 of the decrypted data.
        return decryptedData != null && (decryptedData[8+1] & 0x04) > 0;
    }
    @Override
    public boolean isTimeReliable(){
        decryptIfNecessary();
        return decryptedData != null && ( decryptedData[ADVERTISEMENT_INDEX_CONTENT_FLAGS] & 0x04) == 0x04;
    }

    @Override
    public boolean isBlock2Blocked() {
        decryptIfNecessary();
        return decryptedData !=null && ( decryptedData[ADVERTISEMENT_INDEX_CONTENT_FLAGS] & 0x10) == 0x10;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }
    public boolean inclusionReady() {
        // Design ids below 9, including -1 when nothing could be decoded, use the name prefixes
        // instead of the meta byte.
        if(getDesignId()<9){
            return localName != null && (localName.startsWith("pelratro_") || localName.startsWith("lock_") );
        }
        return ((mwmMetaByte & 0x01) > 0 );
    }
    public boolean slekIsSet() {
        if(getDesignId()<9){
            // Exact inverse of the name-prefix test used by inclusionReady.
            boolean v = ! (localName != null && (localName.startsWith("pelratro_") || localName.startsWith("lock_") ));
            MLog.d("slekIsSet? ",v,", localname: ",localName);
            return v;
        }

        boolean v = ((mwmMetaByte & 0x02) > 0);
        MLog.d("slekIsSet? ",v);
        return v;
    }

    public boolean isZWaveEnabled() {
        return (getDesignId() >= 9 && (mwmMetaByte & 0x10) > 0);
    }

    public int getDesignId(){
        // This prefix returns 8 before any decryption, so the meta byte is not refreshed on this
        // path.
        if(localName!=null && localName.startsWith("pelratro")){
            return 8;
        }
        decryptIfNecessary();
        // The design id is byte 3 of the decrypted data, and -1 while nothing is decoded.
        return (decryptedData!=null && decryptedData.length >=3) ? decryptedData[3] : -1;
    }

    public boolean isDeprecatedVanilla(){
        return localName != null && (localName.startsWith("pelratro_") || localName.startsWith("lock_") );
    }

    private void decryptIfNecessary(){
        if(rawManufacturerData!=null && rawManufacturerData.length > SUB_ARRAY_OFFSET){
            byte[] src = Arrays.copyOfRange(rawManufacturerData, SUB_ARRAY_OFFSET, rawManufacturerData.length);
            if(src.length == 17){
                // Masking then casting keeps the same byte value, so the bit tests below see the
                // raw meta bits.
                mwmMetaByte = (byte) (0xff & src[0]);
                boolean specialFourin1 = (mwmMetaByte & 0x80) == 0x80;
                if(!specialFourin1){
                    // unencrypted payload starts with the 0xae marker byte
                    if( ((byte) (0xff & src[1])) == ((byte) (0xae))){
                        this.decryptedData = Arrays.copyOfRange(src, 1, 17);
                    }
                }else{
                    // Without a key, nothing is decrypted and the getters keep returning their
                    // defaults; once decryption succeeds, later calls skip it.
                    if(wasDecrypted==false && advertisementKey!=null ){
                        try {
                            final byte iv[] = new byte[16];
                            // NoPadding needs whole 16-byte blocks; bytes 1 to 16 of the payload
                            // form exactly one block, decrypted with a zero-filled IV.
                            final Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
                            final SecretKeySpec secretKeySpec = new SecretKeySpec(advertisementKey, "AES");
                            final IvParameterSpec ivSpec = new IvParameterSpec(iv);
                            c.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
                            this.decryptedData = c.doFinal(Arrays.copyOfRange(src,1,17));
                            MLog.d(localName," was decrypted, magic ae-byte: ",Integer.toString(decryptedData[0],16));
                            wasDecrypted = true;
                        } catch (InvalidKeyException | IllegalBlockSizeException | NoSuchAlgorithmException | BadPaddingException | NoSuchPaddingException|InvalidAlgorithmParameterException e) {
                            // wasDecrypted stays false on failure, so the next getter call
                            // retries.
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fields are read in the order writeToParcel writes them: name, length, bytes, then device id.
     */
    public MWMBleScanData(Parcel p) {
        super(null,null);
        localName = p.readString();
        MLog.i("MWMBleScanData parcel init. local name: " + localName);
        int len = p.readInt();
        rawManufacturerData = new byte[len];
        p.readByteArray(this.rawManufacturerData);
        deviceId = p.readString();
        MLog.d("localName: ",localName,", len: ",len,", rawManufacturerData: ",ByteUtils.byteArrayToHexString(rawManufacturerData));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localName);
        dest.writeInt(rawManufacturerData.length);
        dest.writeByteArray(rawManufacturerData);
        dest.writeString(deviceId);
    }

    public static final Parcelable.Creator<MWMBleScanData> CREATOR = new Parcelable.Creator<MWMBleScanData>() {
        @Override
        public MWMBleScanData createFromParcel(Parcel in) {
            return new MWMBleScanData(in);
        }

        @Override
        public MWMBleScanData[] newArray(int size) {
            return new MWMBleScanData[size];
        }
    };
}
