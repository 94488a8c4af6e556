/*
 * Base type for decoded BLE advertisements, with a factory that walks a scan record's
 * length-prefixed advertising structures. It picks a subclass from the company identifier and
 * payload version bytes of a manufacturer-specific entry. The parsers store the matched entry,
 * from its 0xff type byte to its end, in rawManufacturerData, and equals and isEqualTo compare
 * only those bytes. getKeyType maps the decoded subclass to a key generation.
 */
package com.prirevel.blescans;

import android.bluetooth.BluetoothDevice;
import android.os.Parcelable;

import com.prirevel.keys.DLKey;
import com.prirevel.utils.ByteUtils;

import java.util.Arrays;

public abstract class DLBleScanData implements Parcelable {

    /**
     * Company identifier bytes in the order they appear in the record: first byte, then second
     * byte.
     */
    protected static final byte COMPANY_IDENTIFIER_BYTE1_PRIREVEL = (byte) 0xc8;
    protected static final byte COMPANY_IDENTIFIER_BYTE2_PRIREVEL = 0x01;
    protected static final byte COMPANY_IDENTIFIER_BYTE1_APPLE = (byte) 0x4c;
    protected static final byte COMPANY_IDENTIFIER_BYTE2_APPLE = (byte) 0x00;
    /**
     * Advertising data type byte for a manufacturer-specific entry, and the first byte of each
     * entry the parsers copy out.
     */
    protected static final byte MANUFACTURE_SPECIFIC_DATA = (byte) 0xff;
    protected static final byte APPLE_iBEACON_IDENTIFIER = (byte) 0x02;
    /**
     * Version bytes are read right after the two company identifier bytes to choose the subclass.
     */
    protected static final byte MWM_PAYLOAD_VERSION = (byte) 0x01;
    protected static final byte DMI_PAYLOAD_VERSION = (byte) 0x02;
    protected static final byte DFU_PAYLOAD_VERSION = (byte) 0x03;
    protected byte[] rawManufacturerData;
    protected boolean wasDecrypted = false;
    protected byte[] advertisementKey;
    protected String localName;

    protected DLBleScanData(byte[] polyManufactureSpecific, String localName) {
        this.localName = localName;
        rawManufacturerData = polyManufactureSpecific;
    }

    public abstract String getDeviceId();

    public abstract int getLockState();

    public abstract boolean isBrakeAndGoBack();

    public abstract boolean isAutoLockEnabled();

    public abstract int getBatteryLevel();

    public abstract boolean getValidCalibration();

    public void setDecryptionKey(byte[] decryptionKey) {
        advertisementKey = decryptionKey;
    }

    @Override
    public String toString() {
        // Calls getKeyType, so a DFU entry prints keyType: null.
        return ("DLBleScanData: {" +
                "localName: " + localName +
                ", keyType: " + getKeyType()) +
                ", polyManufactureSpecific: " + ByteUtils.byteArrayToHexString(rawManufacturerData);
    }

    public String getLocalName() {
        return localName;
    }

    /**
     * A null record, or a record with no Prirevel manufacturer entry, counts as a match; only a
     * Prirevel entry with different bytes returns false.
     */
    public boolean isEqualTo(byte[] advertisementData) {
        if (advertisementData == null) {
            return true;
        }
        // Each structure is a length byte followed by that many bytes, so the structure at index
        // ends at index + length and the next one starts one past that. A zero length ends the
        // walk, and so does a length byte above 127, since it reads as negative.
        for (int index = 0; advertisementData.length > index; ) {
            final byte length = advertisementData[index];
            if (length <= 0) {
                break;
            }
            final int inLength = index + length;
            if (length >= 5
                    && index + 3 < advertisementData.length
                    && advertisementData[index + 1] == DLBleScanData.MANUFACTURE_SPECIFIC_DATA
                    && advertisementData[index + 2] == DLBleScanData.COMPANY_IDENTIFIER_BYTE1_PRIREVEL) {
                if (advertisementData[index + 3] == DLBleScanData.COMPANY_IDENTIFIER_BYTE2_PRIREVEL) {
                    // The first entry with both identifier bytes decides the result; the copy runs
                    // from the 0xff type byte to the structure's end, the same shape the parsers
                    // store.
                    return Arrays.equals(rawManufacturerData, Arrays.copyOfRange(advertisementData, index + 1, inLength + 1));
                }
            }
            index = inLength + 1;
        }
        return true;
    }

    public abstract boolean isTimeReliable();

    public abstract boolean isBlock2Blocked();

    /**
     * Parsers are tried in order: Prirevel data, then the iBeacon prototype, then the DFU
     * device found by name. The first result that is not null wins.
     */
    public static DLBleScanData parseData(final byte[] scanRecord, final BluetoothDevice device) {
        DLBleScanData dlBleScanData;
        dlBleScanData = validateAsPolyManufactureSpecificData(scanRecord, device);
        if (dlBleScanData == null) {
            dlBleScanData = validateAsIbeaconEntry125Prototype(scanRecord, device);
            if (dlBleScanData == null) {
                // This name check ignores the record bytes, so it runs only when neither
                // byte-based parser matched.
                dlBleScanData = validateAsBuggyAfiAccessoryDeviceInDfuMode(scanRecord, device);
            }
        }
        return dlBleScanData;
    }

    private static BuggyDFUBleScanData validateAsBuggyAfiAccessoryDeviceInDfuMode(final byte[] scanRecord,
                                                                                  final BluetoothDevice device) {
        // The name is compared ignoring case, and the whole scan record is stored as raw data
        // rather than one entry.
        if (device.getName() != null && device.getName().equalsIgnoreCase("DfuDanaDevice")) {
            return new BuggyDFUBleScanData(scanRecord, device);
        }

        return null;
    }


    private static DLBleScanData validateAsPolyManufactureSpecificData(final byte[] scanRecord,
                                                                       final BluetoothDevice device) {


        // A null device makes this parser return null.
        if (device != null) {
            // A name starting with "pelratro" gives MWM data with no manufacturer bytes, before
            // the record is looked at.
            if (device.getName() != null && device.getName().startsWith("pelratro")) {
                return new MWMBleScanData(null, device);
            }

            for (int index = 0; scanRecord.length > index;) {
                final byte length = scanRecord[index];
                if (length <= 0) {
                    break;
                }
                final int inLength = index + length;
                // Example: for a record 02 01 06 07 ff c8 01 02 ..., the first structure has
                // length 2 and ends at index 2, so the next starts at 3. That one has length 7 and
                // ends at 10, so bytes 4 to 10 are copied, and the version byte 02 selects
                // DMIBleScanData.
                if (length >= 5
                        && index + 4 < scanRecord.length
                        && scanRecord[index + 1] == DLBleScanData.MANUFACTURE_SPECIFIC_DATA
                        && scanRecord[index + 2] == DLBleScanData.COMPANY_IDENTIFIER_BYTE1_PRIREVEL
                        && scanRecord[index + 3] == DLBleScanData.COMPANY_IDENTIFIER_BYTE2_PRIREVEL) {

                    // An entry with an unknown version byte falls through, and the walk goes on to
                    // the next structure.
                    if (scanRecord[index + 4] == DLBleScanData.DMI_PAYLOAD_VERSION) {
                        return new DMIBleScanData(Arrays.copyOfRange(scanRecord, index + 1, inLength + 1), device);
                    } else if (scanRecord[index + 4] == DLBleScanData.MWM_PAYLOAD_VERSION) {
                        return new MWMBleScanData(Arrays.copyOfRange(scanRecord, index + 1, inLength + 1), device);
                    } else if (scanRecord[index + 4] == DLBleScanData.DFU_PAYLOAD_VERSION) {
                        return new DFUBleScanData(Arrays.copyOfRange(scanRecord, index + 1, inLength + 1), device);
                    }
                }
                index = inLength + 1;
            }
        }
        return null;
    }

    private static DLBleScanData validateAsIbeaconEntry125Prototype(final byte[] scanRecord,
                                                                    final BluetoothDevice device) {
        for (int index = 0; scanRecord.length > index;) {
            final byte length = scanRecord[index];
            if (length <= 0) {
                break;
            }
            final int inLength = index + length;
            if (length >= 5 && index + 4 < scanRecord.length
                    && scanRecord[index + 1] == DLBleScanData.MANUFACTURE_SPECIFIC_DATA
                    && scanRecord[index + 2] == DLBleScanData.COMPANY_IDENTIFIER_BYTE1_APPLE
                    && scanRecord[index + 3] == DLBleScanData.COMPANY_IDENTIFIER_BYTE2_APPLE
                    && scanRecord[index + 4] == DLBleScanData.APPLE_iBEACON_IDENTIFIER) {
                final byte[] polyManufactureSpecific = Arrays.copyOfRange(scanRecord, index + 1, inLength + 1);

                // Entries of 22 bytes or fewer are skipped, and the search continues with the next
                // structure.
                if (polyManufactureSpecific.length > 22) {
                    return new Prototype125_iBeaconBleScanData(polyManufactureSpecific, device);
                }
            }
            index = inLength + 1;
        }
        return null;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof DLBleScanData) {
            // Two scan data objects are equal when their stored bytes match, even if they are
            // different subclasses.
            return Arrays.equals(rawManufacturerData, ((DLBleScanData) obj).rawManufacturerData);
        }
        return super.equals(obj);
    }

    public DLKey.DLKeyType getKeyType() {
        if (this instanceof MWMBleScanData) {
            // MWM design ids 0 through 8 give V1 and any other id gives V2; DMI data gives V3, and
            // types that are neither, such as DFU data, give null.
            switch (((MWMBleScanData) this).getDesignId()) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    return DLKey.DLKeyType.V1;
                default:
                    return DLKey.DLKeyType.V2;
            }
        } else if (this instanceof DMIBleScanData) {
            return DLKey.DLKeyType.V3;
        }
        return null;
    }
}
