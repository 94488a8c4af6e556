/*
 * Adds typed access and list handling on top of the tag, length, value and trailing bytes that
 * TLVUtils provides. A TLV parsed from bytes heads a chain: initTLVList lazily collects it and
 * each record parsed from the trailing bytes in turn. That cached list backs iteration, tag search
 * and append. Values can be read as little-endian numbers, strings, raw bytes or a nested TLV
 * chain, and TlvToBytes joins encoded records into one array.
 */
package com.welviro.dmi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("WeakerAccess")
class TLV extends TLVUtils implements Iterable<TLV> {


    TLV(byte[] data) {
        super(data);
    }

    TLV(int tag, byte[] value) {
        super(tag, value);
    }

    TLV(int tag, int value) {
        super(tag, IntToBytes(value));
    }

    TLV(int tag, String value) {
        super(tag, value.getBytes());
    }

    TLV(int tag, TLV... tlvList) {
        super(tag, tlvList);
    }

    int valueAsNumber() {
        // Reads little-endian and at most four bytes: {0x10, 0x27} gives 16 + (0x27 << 8) = 10000.
        // An empty value gives 0, and a four-byte value with its top bit set comes out negative.
        if (value.length > 4)
            throw new RuntimeException("This TLV is to big to be a number, number of bytes: " + value.length);
        int result = 0;
        for (int i = 0; i < value.length; i++)
            result += (value[i] & 0xFF) << (i * 8);
        return result;
    }

    /**
     * Returns the raw value as byte[] array. Can be converted in any other needed type.
     */
    byte[] valueAsBytes() {
        return value;
    }


    // A trailing NUL byte is not part of the string.
    String valueAsString() {
        // Only one trailing zero is dropped, and the bytes become text in the platform default
        // charset.
        byte[] copy;
        if (value.length > 0 && value[value.length - 1] == 0) copy = Arrays.copyOf(value, value.length - 1);
        else copy = Arrays.copyOf(value, value.length);
        return new String(copy);
    }

    TLV valueAsTLV() {
        return new TLV(value);
    }

    /**
     * Finds the tlv with the given tag among this tlv and the tlvs in its trailing bytes.
     */
    TLV getTLvFromTag(int tag) {
        // Searches this record and its trailing siblings, returning the first match, or null when
        // no record has the tag.
        initTLVList();
        for (TLV t : tlvList)
            if (t.tag == tag) return t;
        return null;
    }

    // this list holds the single TLV
    // but can be iterated through to find next TLV
    List<TLV> tlvList;

    // attention changes this tlv
    TLV append(TLV tlv) {
        initTLVList();
        tlvList.add(tlv);
        return this;
    }


    private void initTLVList() {
        // Built once and reused, so later changes reach the list only through append. Parsing
        // stops when a record leaves no trailing bytes.
        if (tlvList != null) return;
        tlvList = new ArrayList<TLV>();
        tlvList.add(this);
        TLV last = this;
        while (last.trailingBytes().length > 0) {
            TLV current = new TLV(last.trailingBytes());
            tlvList.add(current);
            last = current;
        }
    }

    @Override
    public Iterator<TLV> iterator() {
        initTLVList();
        return tlvList.iterator();
    }

    String toOutputIDDebugString() {
        String result = super.toDebugString() + "\n";
        // PULSE DELAY
        TLV pulseDelay = valueAsTLV().getTLvFromTag(Dmi_AfiClient_UMV3.UniversalOutputSetting.TAG_PULSE_DELAY);
        result += ("   <<TLV        " + Integer.toHexString(pulseDelay.tag) + " Tag (Pulse Delay) \n");
        result += ("                  " + Integer.toHexString(pulseDelay.length) + "(length) \n");
        result += ("                    " + DanaUtils.byteArrayToHexString(pulseDelay.value) + " (Value= " + pulseDelay.valueAsNumber() + ") \n");
        // PULSE TIME
        TLV pulseTime = valueAsTLV().getTLvFromTag(Dmi_AfiClient_UMV3.UniversalOutputSetting.TAG_PULSE_TIME);
        result += ("                " + Integer.toHexString(pulseTime.tag) + " Tag (Pulse Time) \n");
        result += ("                  " + Integer.toHexString(pulseTime.length) + "(length) \n");
        result += ("                    " + DanaUtils.byteArrayToHexString(pulseTime.value) + " (Value= " + pulseTime.valueAsNumber() + ") \n");
        return result;
    }

    static byte[] TlvToBytes(List<TLV> list, int totalLength){
        // totalLength must equal the sum of the encoded sizes. A smaller value makes
        // System.arraycopy throw, and a larger one leaves zero bytes at the end.
        byte[] result = new byte[totalLength];
        int position = 0;
        for (TLV tlv : list){
            System.arraycopy(tlv.asBytes(), 0, result, position, tlv.asBytes().length);
            position += tlv.asBytes().length;
        }
        return result;
    }

    static byte[] TlvToBytes(List<TLV> list){
        // Sizes the result by encoding every record first, then copies them in list order.
        int totalLength = 0;
        for (TLV tlv : list) totalLength += tlv.asBytes().length;
        byte[] result = new byte[totalLength];
        int position = 0;
        for (TLV tlv : list) {
            System.arraycopy(tlv.asBytes(), 0, result, position, tlv.asBytes().length);
            position += tlv.asBytes().length;
        }
        return result;
    }
}
