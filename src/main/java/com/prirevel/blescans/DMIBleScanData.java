/*
 * Wraps the manufacturer bytes of one BLE advertisement and answers status queries from them. The
 * bytes after the first three are parsed lazily into a broadcast content object and cached in mbc.
 * When that content is encrypted, the first status query decrypts it with the inherited
 * advertisementKey and replaces the cache with the decrypted content. Each getter then decodes the
 * result as a lock, universal-module or generic view and falls back to -1 or false when there is
 * nothing to decode. Parcelling writes the parsed content, local name, raw length and raw bytes,
 * and the Parcel constructor reads them back in that order.
 */
package com.prirevel.blescans;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.welviro.dmi.Dmi_BroadcastContent;
import com.welviro.dmi.Dmi_BroadcastReceiver;
import com.welviro.dmi.Dmi_SerialNumber;
import com.prirevel.devices.models.DLDevice;
import com.prirevel.utils.ByteUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

@SuppressWarnings("NullableProblems")
public class DMIBleScanData extends DLBleScanData {

    /**
     * Number of leading manufacturer bytes skipped before parsing. For example, 20 raw bytes hand
     * bytes 3 to 19 (17 bytes) to the parser, so raw data shorter than 3 bytes makes copyOfRange
     * throw.
     */
    static private final int SUB_ARRAY_OFFSET                       = 3;

    /**
     * Once decryption succeeds this holds the decrypted content, so getBroadcastContent returns
     * the decrypted object from then on.
     */
    private Dmi_BroadcastContent mbc;
    /**
     * Stays at the unknown subtype until setDeviceModel is called, and writeToParcel does not
     * write it, so an unparcelled instance starts at the default again.
     */
    private DLDevice.DeviceModel deviceModel = DLDevice.DeviceModel.DMI_UNKNOWN_SUBTYPE;
    private boolean decrypted = false;

    protected DMIBleScanData(byte[] rawManufacturerData, BluetoothDevice device) {
       super(rawManufacturerData, device.getName());

       // A device with no advertised name gets the colon-separated serial number as its name,
       // which parses the advertisement already during construction.
       if(device.getName()==null){
          localName = getDeviceId();
       }
    }


    public void setDeviceModel(DLDevice.DeviceModel m){
       deviceModel = m;
    }
    public DLDevice.DeviceModel getDeviceModel(){
       return deviceModel;
    }

    @Override
    @Deprecated
    public int getLockState(){
       // Gives 1 for locked and 0 for unlocked, and -1 when decryption failed or the content does
       // not decode as a lock.
       Dmi_BroadcastContent bcd = getDecryptedBroadcastContent();
       //noinspection deprecation
       if(bcd != null &&bcd.decodeAsLockV3()!=null) {
          return (bcd.decodeAsLockV3().lockIsLocked()) ? 1 : 0;
       }
       return -1;
    }


    @Override
    public int getBatteryLevel() {
       Dmi_BroadcastContent bcd = getDecryptedBroadcastContent();
       if(bcd != null && bcd.decodeAsGeneric() != null){
          return bcd.decodeAsGeneric().powerSourceLevel();
       }
       return -1;
    }

    @Override
    public boolean isTimeReliable(){
       return getDecryptedBroadcastContent().decodeAsGeneric().utcIsReliable();
    }


    @Override
    public boolean isBlock2Blocked() {
       Dmi_BroadcastContent bcd  = getDecryptedBroadcastContent();
       //noinspection deprecation
       if(bcd != null && bcd.decodeAsLockV3() != null){
          return bcd.decodeAsLockV3().lockIsBlockedToBlockedEnabled();
       }
       return false;
    }

    @Override
    @Deprecated
    public boolean isBrakeAndGoBack() {
       Dmi_BroadcastContent bcd = getDecryptedBroadcastContent();
       //noinspection deprecation
       if(bcd != null &&bcd.decodeAsLockV3()!=null) {
          //noinspection deprecation
          return bcd.decodeAsLockV3().lockIsBrakeAndGoBackEnabled();
       }

       return false;
    }

    @Override
    @Deprecated
    public boolean getValidCalibration() {
       // Counts as calibrated when either the auto or the point calibration flag is set, and is
       // false without a lock view.
       Dmi_BroadcastContent bcd = getDecryptedBroadcastContent();
       //noinspection deprecation
       return ( (bcd != null && bcd.decodeAsLockV3() != null) && (bcd.decodeAsLockV3().lockIsAutoCalibrated() || bcd.decodeAsLockV3().lockIsPointCalibrated()));
    }

    @Override
    @Deprecated
    public boolean isAutoLockEnabled() {
       Dmi_BroadcastContent bcd = getDecryptedBroadcastContent();
       //noinspection deprecation
       if(bcd != null &&bcd.decodeAsLockV3()!=null) {
          //noinspection deprecation
          return bcd.decodeAsLockV3().lockIsAutolockEnabled();
       }
       return false;
    }

    @Override
    public String getDeviceId() {
       // Uses the parsed content without decrypting, so the id needs no advertisement key, and
       // gives an empty string when parsing yields null.
       Dmi_BroadcastContent bcd = getBroadcastContent();
       return (bcd != null) ? bcd.getSerialNumber().colonSeparatedString() : "";
    }


    /**
     * Restores mbc straight from the parcel, so getBroadcastContent does not re-parse the raw
     * bytes; the decrypted flag starts false again.
     */
    public DMIBleScanData(Parcel p) {
       super(null,null);
       mbc = p.readParcelable(Dmi_BroadcastContent.class.getClassLoader());
       localName = p.readString();
       // The length written before the bytes lets the array be sized exactly, since readByteArray
       // fills an existing array of matching length.
       int len = p.readInt();
       rawManufacturerData = new byte[len];
       p.readByteArray(rawManufacturerData);
       MLog.d("DMIBleScanData(Parcel p), mbc: ",mbc,", localName: ",localName,", len: ",len,", rawManufacturerData: ",ByteUtils.byteArrayToHexString(rawManufacturerData));
    }

    public static final Parcelable.Creator<DMIBleScanData> CREATOR = new Parcelable.Creator<DMIBleScanData>() {
       @Override
       public DMIBleScanData createFromParcel(Parcel in) {
          return new DMIBleScanData(in);
       }

       @Override
       public DMIBleScanData[] newArray(int size) {
          return new DMIBleScanData[size];
       }
    };

    @Override
    public int describeContents() {
       return 0;
    }

    private Dmi_BroadcastContent getBroadcastContent() {
       if(mbc==null){
          // Runs only on the first call; later calls return the cached object even if
          // rawManufacturerData changes.
          mbc = Dmi_BroadcastReceiver.createFromAdvertisement(Arrays.copyOfRange(rawManufacturerData,SUB_ARRAY_OFFSET,rawManufacturerData.length));
       }
       return mbc;
    }

    private Dmi_BroadcastContent getDecryptedBroadcastContent(){
          // The decrypted flag is set only after success, so a failed attempt returns null and the
          // next call tries again.
          if(decrypted == false && getBroadcastContent().isEncrypted()){
             try{
                 mbc = getBroadcastContent().decryptWithKey(this.advertisementKey);
                 decrypted = true;
             }catch(  IllegalArgumentException | InvalidKeyException | IllegalBlockSizeException | NoSuchAlgorithmException | BadPaddingException | NoSuchPaddingException | InvalidAlgorithmParameterException e){
                e.printStackTrace();
                // Callers treat null as unknown and return their -1 or false default.
                return null;
             }

          }
       // Plain content that was never encrypted is returned as parsed.
       return mbc;
    }

    public Dmi_SerialNumber getDmiSerialNumber(){
       // Read from the parsed content without decrypting, like getDeviceId.
       return getBroadcastContent().getSerialNumber();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
       // Forces parsing so the parcel always carries a content object, even when no getter ran
       // before.
       Dmi_BroadcastContent bc = getBroadcastContent();
       dest.writeParcelable(bc,flags);
       dest.writeString(localName);
       dest.writeInt(rawManufacturerData.length);
       dest.writeByteArray(rawManufacturerData);
       MLog.d("writeToParcel(Parcel parcel, int i), mbc: ",bc,", localName: ",localName,", len: ",rawManufacturerData.length,", rawManufacturerData: ",ByteUtils.byteArrayToHexString(rawManufacturerData));
    }



    public Dmi_BroadcastContent.Dmi_BroadcastContent_LockV3 getAsLockV3BleScanData(){
       Dmi_BroadcastContent bcd = getDecryptedBroadcastContent();
       // Returns null when decryption failed; otherwise whatever decodeAsLockV3 gives for this
       // content.
       return bcd!=null ? bcd.decodeAsLockV3() : null;
    }

    public Dmi_BroadcastContent.Dmi_BroadcastContent_UniversalModuleV3 getAsUniversalModuleV3BleScanData(){
       Dmi_BroadcastContent bcd = getDecryptedBroadcastContent();
       return bcd!=null ? bcd.decodeAsUMV3() : null;
    }

    public Dmi_BroadcastContent.Dmi_BroadcastContent_Generic getAsGenericV3BleScanData(){
       Dmi_BroadcastContent bcd = getDecryptedBroadcastContent();
       return bcd!=null ? bcd.decodeAsGeneric() : null;
    }
}
