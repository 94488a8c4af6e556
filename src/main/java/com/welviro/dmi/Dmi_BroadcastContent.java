/*
 * Wraps the 24-byte manufacturer data of an advertisement and decodes its 16-byte broadcast block,
 * bytes 8 to 23. A block whose CRC-16 does not match is treated as encrypted, and decryptWithKey
 * decrypts it with AES and writes the result back into the stored bytes. After that, the decodeAs
 * methods build typed views. Each view is an inner subclass that re-copies the block from the
 * shared manufacturer array, checks the CRC again, and reads little-endian fields and flag bits.
 * The manufacturer array is what goes into a Parcel, so decrypted content is carried along.
 */
package com.welviro.dmi;

import android.os.Parcel;
import android.os.Parcelable;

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

@SuppressWarnings("WeakerAccess")
public class Dmi_BroadcastContent implements Parcelable {
    private static final int Crc_Checksum_Of_Content = 0;
    private Dmi_SerialNumber serialNumber;
    private byte[] manufactureSpecificDataBytes;
    private byte[] broadcast_content;

    /**
     * Refers to the same array as broadcast_content once decryptWithKey has run. It is null before
     * that and is not restored from a Parcel.
     */
    public byte[] decrypted;

    /**
     * Needs at least 24 bytes, as Dmi_BroadcastReceiver.isDmiDevice checks. The array is kept by
     * reference, so a later decryption also changes the caller's bytes.
     */
    Dmi_BroadcastContent(byte[] manufactureSpecificDataBytes) {
        this.manufactureSpecificDataBytes = manufactureSpecificDataBytes;
        broadcast_content = Arrays.copyOfRange(manufactureSpecificDataBytes, 8, 24);
    }

    @SuppressWarnings("unused")
    public Dmi_BroadcastContent decryptWithKey(byte[] key) throws InvalidKeyException, IllegalBlockSizeException,
            NoSuchAlgorithmException, BadPaddingException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        if (!isEncrypted()) throw new RuntimeException("You should not decrypt this type of broadcast content " + getSerialNumber().colonSeparatedString());

        // The 16-byte content is exactly one AES block, so AES/CBC/NoPadding decrypts it without
        // padding. The key must have a valid AES length, or init throws InvalidKeyException.
        byte[] iv = new byte[16];

        Cipher cipher;
        cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        broadcast_content = cipher.doFinal(broadcast_content);
        // Copying the plaintext back to offsets 8 to 23 lets the views, which copy from the
        // manufacturer array, see decrypted data. isEncrypted then checks the new content: a
        // result whose CRC still fails stays encrypted, and the decodeAs methods keep returning
        // null.
        System.arraycopy(broadcast_content, 0, manufactureSpecificDataBytes, 8, 16);
        decrypted = broadcast_content;

        return this;
    }

    @SuppressWarnings("unused")
    public boolean isEncrypted() {
        return !crcCheckSumValid();
    }

    @SuppressWarnings("unused")
    public Dmi_SerialNumber getSerialNumber() {
        // Serial bytes 1 to 6 are read once and cached; they lie before offset 8, so decryption
        // never changes them.
        if (serialNumber == null) {
            byte[] snByte = Arrays.copyOfRange(manufactureSpecificDataBytes, 1, 7);
            serialNumber = new Dmi_SerialNumber(snByte);
        }
        return serialNumber;
    }

    private boolean crcCheckSumValid() {
        // The stored checksum is the first two content bytes, low byte first: bytes 0x34, 0x12
        // give 0x1234. The computed CRC starts at 0xFFFF and covers the remaining 14 bytes.
        int crcRec = ((broadcast_content[1] & 0xFF) << 8) | (broadcast_content[0] & 0xFF);

        int crc = 0xFFFF;

        // CRC-16 over the content after the two checksum bytes
        for (int i = 2; i < broadcast_content.length; i++) {
            // Each round swaps the two CRC bytes, mixes in the data byte, then folds shifted
            // copies of the low byte back in, masking to 16 bits after each left shift.
            crc = ((crc << 8) | (crc >>> 8)) & 0xFFFF;
            crc ^= (broadcast_content[i] & 0xFF);
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        return (0xFFFF & crc) == crcRec;
    }

    public Dmi_BroadcastContent_Generic decodeAsGeneric() {
        // Returns null for a failing CRC instead of letting the view constructor throw; the same
        // check guards the three methods below.
        return isEncrypted() ? null : new Dmi_BroadcastContent_Generic(this);
    }

    public Dmi_BroadcastContent_LockV3 decodeAsLockV3() {
        return isEncrypted() ? null : new Dmi_BroadcastContent_LockV3(this);
    }

    public Dmi_BroadcastContent_UniversalModuleV3 decodeAsUMV3() {
        return isEncrypted() ? null : new Dmi_BroadcastContent_UniversalModuleV3(this);
    }

    public Dmi_BroadcastContent_Bridge decodeAsBridge() {
        return isEncrypted() ? null : new Dmi_BroadcastContent_Bridge(this);
    }

    /**
     * As an inner class it is only made from an existing instance, as the decodeAs methods do. Its
     * super call copies the block again from the shared manufacturer array.
     */
    public class Dmi_BroadcastContent_Generic extends Dmi_BroadcastContent {
        private static final int Device_Flags = 4;
        private static final int Power_Source_Level = 6;
        private static final int Dianogstics_Checksum = 7;
        private static final int Update_Counter = 2;

        private int deviceFlags;
        private byte[] productSpecific;

        Dmi_BroadcastContent_Generic(Dmi_BroadcastContent dmi_broadcastContent) {
            super(dmi_broadcastContent.manufactureSpecificDataBytes);
            if (!dmi_broadcastContent.crcCheckSumValid()) {
                throw new RuntimeException("CRC CheckSum is not valid " + dmi_broadcastContent.getSerialNumber().colonSeparatedString());
            }
            // Device flags are content bytes 4 and 5, low byte first, and the accessors test bits
            // 0 to 7 only. For example, a byte 4 of 0x05 makes utcIsReliable and batteryPowered
            // true.
            deviceFlags =  ((broadcast_content[Device_Flags +1] & 0xFF) << 8) | (broadcast_content[Device_Flags] & 0xFF);
            // Manufacturer bytes 18 to 23 are content bytes 10 to 15, six bytes that each product
            // view reads its own way.
            productSpecific = Arrays.copyOfRange(dmi_broadcastContent.manufactureSpecificDataBytes, 18, 24);
        }

        public int updateCounter() {
            return ((broadcast_content[Update_Counter + 1] & 0xFF) << 8) | (broadcast_content[Update_Counter] & 0xFF);
        }

        public boolean utcIsReliable() {
            return (deviceFlags & (1 << 0)) > 0;
        }

        public boolean localtimeIsReliable() {
            return (deviceFlags & (1 << 1)) > 0;
        }

        public boolean batteryPowered() {
            return (deviceFlags & (1 << 2)) > 0;
        }

        public boolean extensionBoardPresent() {
            return (deviceFlags & (1 << 3)) > 0;
        }

        public boolean extensionBoardOnline() {
            return (deviceFlags & (1 << 4)) > 0;
        }

        public boolean bridgeInProximity() {
            return (deviceFlags & (1 << 5)) > 0;
        }

        public boolean bridgePaired() {
            return (deviceFlags & (1 << 6)) > 0;
        }

        public boolean logItemsAvailable() {
            return (deviceFlags & (1 << 7)) > 0;
        }

        public int powerSourceLevel() {
            return broadcast_content[Power_Source_Level] & 0xFF;
        }

        public int diagnosticsChecksum() {
            return broadcast_content[Dianogstics_Checksum] & 0xFF;
        }
    }

    public class Dmi_BroadcastContent_LockV3 extends Dmi_BroadcastContent_Generic {
        private final int Lock_Mechanism_Flags = 0;

        public int lockMechanismFlags;

        Dmi_BroadcastContent_LockV3(Dmi_BroadcastContent dmi_broadcastContent) {
            super(dmi_broadcastContent);
            // Lock flags are product bytes 0 and 1, low byte first; & binds tighter than |, so the
            // low byte is masked before it is combined.
            lockMechanismFlags = ((super.productSpecific[Lock_Mechanism_Flags + 1] & 0xFF) << 8) | super.productSpecific[Lock_Mechanism_Flags] & 0xFF;
        }

        public boolean lockIsLocked() {
            return (lockMechanismFlags & (1 << 0)) > 0;
        }

        public boolean lockIsAutoCalibrated() {
            return (lockMechanismFlags & (1 << 1)) > 0;
        }
        public boolean lockIsPointCalibrated() {
            return (lockMechanismFlags & (1 << 2)) > 0;
        }
        public boolean lockIsBlocked() {
            return (lockMechanismFlags & (1 << 3)) > 0;
        }
        public boolean lockIsBrakeAndGoBackEnabled() {
            return (lockMechanismFlags & (1 << 4)) > 0;
        }
        public boolean lockIsAutolockEnabled() {
            return (lockMechanismFlags & (1 << 5)) > 0;
        }
        public boolean lockIsBlockedToBlockedEnabled() {
            return (lockMechanismFlags & (1 << 6)) > 0;
        }
        public boolean lockIsTwistAssistEnabled() {
            return (lockMechanismFlags & (1 << 7)) > 0;
        }
    }

    public class Dmi_BroadcastContent_UniversalModuleV3 extends Dmi_BroadcastContent_Generic {
        private final int Lock_Mechanism_Flags = 0;
        private final int OUTPUT_STATE_Flags = 2;
        private final int INPUT_STATE_Flags = 3;

        public int lockMechanismFlags;
        public byte outputStateFlags;
        public byte inputStateFlags;

        Dmi_BroadcastContent_UniversalModuleV3(Dmi_BroadcastContent dmi_broadcastContent) {
            super(dmi_broadcastContent);
            // Same layout as the lock view; bit 8, read by timedRelayModeEnabled, is bit 0 of
            // product byte 1.
            lockMechanismFlags = ((super.productSpecific[Lock_Mechanism_Flags + 1] & 0xFF) << 8) | super.productSpecific[Lock_Mechanism_Flags] & 0xFF;
            // Output and input flags are product bytes 2 and 3. Keeping them as signed bytes does
            // not affect the tests below, which look only at bits 0 to 4.
            outputStateFlags = (byte) (super.productSpecific[OUTPUT_STATE_Flags] & 0xFF);
            inputStateFlags = (byte) (super.productSpecific[INPUT_STATE_Flags] & 0xFF);
        }

        public boolean lockIsLocked() {
            return (lockMechanismFlags & (1 << 0)) > 0;
        }

        public boolean lockIsAutolockEnabled() {
            return (lockMechanismFlags & (1 << 5)) > 0;
        }

        public boolean timedRelayModeEnabled() {
            return (lockMechanismFlags & (1 << 8)) > 0;
        }

        public boolean outputStateP1() {
            return (outputStateFlags & (1 << 0)) > 0;
        }

        public boolean outputStateP2() {
            return (outputStateFlags & (1 << 1)) > 0;
        }

        public boolean outputStateP3() {
            return (outputStateFlags & (1 << 2)) > 0;
        }

        public boolean inputStateP1() {
            return (inputStateFlags & (1 << 0)) > 0;
        }

        public boolean inputStateP2() {
            return (inputStateFlags & (1 << 1)) > 0;
        }

        public boolean inputStateP3() {
            return (inputStateFlags & (1 << 2)) > 0;
        }

        public boolean inputStateP4() {
            return (inputStateFlags & (1 << 3)) > 0;
        }

        public boolean inputStateP5() {
            return (inputStateFlags & (1 << 4)) > 0;
        }
    }

    public class Dmi_BroadcastContent_Bridge extends Dmi_BroadcastContent_Generic {

        Dmi_BroadcastContent_Bridge(Dmi_BroadcastContent dmi_broadcastContent) {
            super(dmi_broadcastContent);
        }
    }

    public static final Parcelable.Creator<Dmi_BroadcastContent> CREATOR = new Parcelable.Creator<Dmi_BroadcastContent>() {
        public Dmi_BroadcastContent createFromParcel(Parcel in) {
            return new Dmi_BroadcastContent(in);
        }

        public Dmi_BroadcastContent[] newArray(int size) {
            return new Dmi_BroadcastContent[size];
        }
    };

    public Dmi_BroadcastContent(Parcel in) {
        // The length comes before the bytes so the reader can size the array that readByteArray
        // fills, and writeToParcel keeps the same order. The cached serial number and the
        // decrypted field are not carried over.
        final int length = in.readInt();
        manufactureSpecificDataBytes = new byte[length];
        in.readByteArray(manufactureSpecificDataBytes);
        broadcast_content = Arrays.copyOfRange(manufactureSpecificDataBytes, 8, 24);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(manufactureSpecificDataBytes.length);
        dest.writeByteArray(manufactureSpecificDataBytes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
