/*
 * Exposes the device's pin-code operations as promises and holds the TLV encoders and decoders for
 * pin codes, settings, information replies and time-restriction rules. The Promise-returning
 * methods hand their arguments to Dmi_jdeferred unchanged, while the package-private helpers turn
 * model objects into TLV byte arrays and back. Tag numbers are the contract between the two
 * directions. The PIN_PARAM tags label fields inside each pin-code entry, the settings tags double
 * as PinCodeSetting ordinals, and a tag-0 rule object wraps from/to time objects that each carry
 * eight fields. Most decoders read tags without a null check, so the tags they read must be
 * present in the input.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiPinCodesTimeRestrictionRules;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.DmiTimeRestrictionHandle;
import com.welviro.dmi.models.PinCode;
import com.welviro.dmi.models.PinCodeInformation;
import com.welviro.dmi.models.PinCodeSettings;
import com.welviro.dmi.models.PinCodeTimeRestrictionDateTime;
import com.welviro.dmi.models.PinCodeTimeRestrictionRule;
import com.welviro.dmi.models.PinCodeTimeRestrictionRuleTime;
import com.welviro.dmi.models.PinCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;

public class Dmi_AfiClient_PinCodes extends Dmi_AfiClient {

    /**
     * Tags of the fields inside one pin-code entry: digits (1), identifier (2) and status (3).
     * getPinCodeInformation reuses tags 1 to 3 for its three limits.
     */
    static final byte PIN_PARAM_DIGITS = 0x01;
    static final byte PIN_PARAM_IDENTIFIER = 2;
    static final byte PIN_PARAM_STATUS = 3;
    static final byte PIN_PARAM_RESTRICTION = 4;
    static final byte PIN_PARAM_NONE = 0;




    ///////////////////////////////////////////////// Time restrictions ////////////////////////////////////////////////////////////////

    static final int AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_OBJECT = 0;
    /**
     * Tag 0 wraps one rule, and inside it tags 1 and 2 hold the from and to time objects, 11 the
     * handle and 12 the pin-code identifier. Tags 3 to 10 are the fields inside each time object.
     */
    static final int AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_OBJECT_TIME_FROM = 1;
    static final int AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_OBJECT_TIME_TO = 2;
    static final int AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_DATE_TIME_YEAR = 3;
    static final int AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_DATE_TIME_MONTH = 4;
    static final int AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_DATE_TIME_DAY_OF_MONTH = 5;
    static final int AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_DATE_TIME_HOUR = 6;
    static final int AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_DATE_TIME_MINUTE = 7;
    static final int AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_WEEKDAY_WEEKDAY = 8;
    static final int AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_WEEKDAY_HOUR = 9;
    static final int AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_WEEKDAY_MINUTE = 10;
    static final int AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_HANDLE = 11;
    static final int AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_PIN_CODE_IDENTIFIER = 12;



    /**
     * Like the other Promise-returning methods here, this resolves through Dmi_jdeferred and does
     * no local processing.
     */
    public static Promise<PinCodeInformation, DmiException, Void> getInformation() {
        return Dmi_jdeferred.pinCodesGetInformation();
    }
    /**
     * Reads tags 1, 2 and 3 of the reply as the maximum pin-code count, the maximum length and the
     * minimum length. None of them is null-checked, so all three must be present, and the first
     * constructor argument is always 0.
     */
    static PinCodeInformation getPinCodeInformation(byte[] object) {
        TLV envelope = new TLV(object);

        int maxPinCodes = envelope.getTLvFromTag(PIN_PARAM_DIGITS).valueAsNumber();
        int maxPinCodeLength = envelope.getTLvFromTag(PIN_PARAM_IDENTIFIER).valueAsNumber();
        int minPinCodeLength = envelope.getTLvFromTag(PIN_PARAM_STATUS).valueAsNumber();

        return new PinCodeInformation(0, maxPinCodes, maxPinCodeLength, minPinCodeLength);
    }



    /**
     * Settings tags, and each value is also used directly as a PinCodeSetting ordinal by both
     * getPinCodeSettings and getPinCodeSettingsBytes.
     */
    static byte AFI_CLASS_PIN_CODES_SETTINGS_PARAMETER_STATUS = 0x01;
    static byte AFI_CLASS_PIN_CODES_SETTINGS_PARAMETER_EASY_LOCKING_STATUS = 0x02;

    /**
     * The content of this array decides which tags getPinCodeSettings looks for, and any tag not
     * listed here is ignored in a reply.
     */
    static byte[] settingsToGet = new byte[] {
            AFI_CLASS_PIN_CODES_SETTINGS_PARAMETER_STATUS,
            AFI_CLASS_PIN_CODES_SETTINGS_PARAMETER_EASY_LOCKING_STATUS
    };


    public static Promise<DmiStatus, DmiException, Void> setSettings(Map<PinCodeSettings.PinCodeSetting, Integer> settingsMap) {
        return Dmi_jdeferred.pinCodesSetSettings(settingsMap);
    }

    /**
     * Looks up each tag from settingsToGet and keys its value by the enum constant whose ordinal
     * equals the tag, so tag 2 becomes values()[2]. Absent tags are skipped, so the map may hold
     * fewer than two entries or none.
     */
    static Map<PinCodeSettings.PinCodeSetting, Integer> getPinCodeSettings(byte[] object) {
        Map<PinCodeSettings.PinCodeSetting, Integer> map = new HashMap<>();
        TLV envelope = new TLV(object);

        for (byte b : settingsToGet) {
            // Masks the byte to 0..255 so it is read unsigned before being used as both a tag and
            // an array index.
            int tagValue = b & 0xFF;
            TLV setting = envelope.getTLvFromTag(tagValue);
            if (setting == null)
                continue;
            map.put(PinCodeSettings.PinCodeSetting.values()[tagValue], setting.valueAsNumber());
        }
        return map;
    }
    /**
     * Two empty TLVs laid out as a tag byte then a length byte: {1, 0, 2, 0} names both settings
     * with zero-length values.
     */
    static byte[] getSettingsBytesToGet() {
        return new byte[]{AFI_CLASS_PIN_CODES_SETTINGS_PARAMETER_STATUS, 0,
                AFI_CLASS_PIN_CODES_SETTINGS_PARAMETER_EASY_LOCKING_STATUS, 0};
    }
    /**
     * Inverse of getPinCodeSettings: each key's ordinal becomes the tag and its Integer becomes
     * the value, emitted in the map's key-iteration order. A null value would fail on unboxing.
     */
    public static byte[] getPinCodeSettingsBytes(Map<PinCodeSettings.PinCodeSetting, Integer> settingsMap) {
        List<TLV> settings = new ArrayList<>();
        for (PinCodeSettings.PinCodeSetting setting : settingsMap.keySet()) {
            byte tagValue = (byte)setting.ordinal();
            int settingValue = settingsMap.get(setting);
            settings.add(new TLV(tagValue, settingValue));
        }
        return TLV.TlvToBytes(settings);
    }



    public static Promise<PinCodeSettings, DmiException, Void> getSettings() {
        return Dmi_jdeferred.pinCodesGetSettings();
    }





    public static Promise<DmiStatus, DmiException, Void> setPinCodes(List<PinCode> pinCodes) {
        return Dmi_jdeferred.pinCodesSetPinCodes(pinCodes);
    }



    public static Promise<PinCodes, DmiException, Void> getPinCodes(byte[] identifiers) {
        return Dmi_jdeferred.pinCodesGetPinCodes(identifiers);
    }





    public static Promise<DmiStatus, DmiException, Void> deletePinCodeRule(int handle) {
        return Dmi_jdeferred.deletePinCodeRule(handle);
    }





    public static Promise<DmiTimeRestrictionHandle, DmiException, Void> setTimeRestrictionRule(int pinCodeIdentifier, PinCodeTimeRestrictionRule rule) {
        return Dmi_jdeferred.pinCodesSetTimeRestrictionRule(pinCodeIdentifier, rule);
    }





    public static Promise<DmiPinCodesTimeRestrictionRules, DmiException, Void> getTimeRestrictionRules(int pinCodeIdentifier) {
        return Dmi_jdeferred.getTimeRestrictionRules(pinCodeIdentifier);
    }





        ///// TESTS

    static Boolean TimeRestrictionParsingTest() {

        // Starts false, and only the byte comparison can set it true; the two string checks can
        // only clear it.
        Boolean success = false;
        PinCodeTimeRestrictionRuleTime time1 = new PinCodeTimeRestrictionRuleTime(new PinCodeTimeRestrictionDateTime(2018, 2, 2, 12, 34), (byte) 0, 12, 30);
        PinCodeTimeRestrictionRuleTime time2 = new PinCodeTimeRestrictionRuleTime(new PinCodeTimeRestrictionDateTime(2018, 5, 17, 11, 44), (byte) 0, 9, 15);
        PinCodeTimeRestrictionRule rule = new PinCodeTimeRestrictionRule(0, time1, time2);
        byte[] result = getPinCodeTimeRestrictionRuleBytes(1, rule);




        success = Arrays.equals(result, new byte[]{});



        List<PinCodeTimeRestrictionRule> list = parsePinCodeTimeRestrictionRules(new byte[]{});
        PinCodeTimeRestrictionRule instance1 = list.get(0);
        PinCodeTimeRestrictionRule instance2 = list.get(1);
        String name1 = instance1.toString();
        String name2 = instance2.toString();

        if (!name1.equals("handle: 1 from: dateTime: 2018-2-2 12:34 weekday: 0 12:30 to: dateTime: 2018-5-17 11:44 weekday: 0 9:15"))
            success = false;

        if (!name2.equals("handle: 2 from: dateTime: 2018-6-2 1:0 weekday: 4 0:1 to: dateTime: 2027-8-12 18:59 weekday: 16 23:59"))
            success = false;


        return success;
    }

    /**
     * Emits a flat sequence of from (tag 1), to (tag 2), pin-code identifier (tag 12) and handle
     * (tag 11), with each time nested through serializePinCodeRestrictionRuleTime. The sequence is
     * not wrapped in a tag-0 rule object.
     */
    static byte[] getPinCodeTimeRestrictionRuleBytes(int pinCodeIdentifier, PinCodeTimeRestrictionRule rule) {
        List<TLV> list = new ArrayList<>();
        try {
            PinCodeTimeRestrictionRuleTime from = rule.getFrom();
            byte[] fromBytes = serializePinCodeRestrictionRuleTime(from);
            list.add(new TLV(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_OBJECT_TIME_FROM, fromBytes));

            PinCodeTimeRestrictionRuleTime to = rule.getTo();
            byte[] toBytes = serializePinCodeRestrictionRuleTime(to);
            list.add(new TLV(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_OBJECT_TIME_TO, toBytes));

            list.add(new TLV(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_PIN_CODE_IDENTIFIER, pinCodeIdentifier));

            list.add(new TLV(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_HANDLE, rule.getHandle()));
        } catch(RuntimeException e) {
            e.printStackTrace();
        }

        return TLV.TlvToBytes(list);
    }

    /**
     * Always writes eight TLVs in a fixed order: year, month, day, hour and minute (tags 3 to 7),
     * then weekday, hour and minute (tags 8 to 10). parsePinCodeTimeRestrictionRuleTime reads the
     * same tags back.
     */
    static byte[] serializePinCodeRestrictionRuleTime(PinCodeTimeRestrictionRuleTime time) {
        List<TLV> list = new ArrayList<>();

        list.add(new TLV(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_DATE_TIME_YEAR, time.getDateTime().getYear()));
        list.add(new TLV(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_DATE_TIME_MONTH, time.getDateTime().getMonth()));
        list.add(new TLV(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_DATE_TIME_DAY_OF_MONTH, time.getDateTime().getDayOfMonth()));
        list.add(new TLV(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_DATE_TIME_HOUR, time.getDateTime().getHour()));
        list.add(new TLV(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_DATE_TIME_MINUTE, time.getDateTime().getMinute()));
        list.add(new TLV(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_WEEKDAY_WEEKDAY, time.getWeekDay()));
        list.add(new TLV(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_WEEKDAY_HOUR, time.getWeekHour()));
        list.add(new TLV(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_WEEKDAY_MINUTE, time.getWeekMinute()));
        return TLV.TlvToBytes(list);
    }



    /**
     * Inverse of serializePinCodeRestrictionRuleTime. All eight tags are read without null checks,
     * so each must be present, and the weekday value is narrowed to a byte.
     */
    static PinCodeTimeRestrictionRuleTime parsePinCodeTimeRestrictionRuleTime(byte[] object) {
        TLV envelope = new TLV(object);
        return new PinCodeTimeRestrictionRuleTime(
                new PinCodeTimeRestrictionDateTime(
                        envelope.getTLvFromTag(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_DATE_TIME_YEAR).valueAsNumber(),
                        envelope.getTLvFromTag(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_DATE_TIME_MONTH).valueAsNumber(),
                        envelope.getTLvFromTag(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_DATE_TIME_DAY_OF_MONTH).valueAsNumber(),
                        envelope.getTLvFromTag(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_DATE_TIME_HOUR).valueAsNumber(),
                        envelope.getTLvFromTag(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_DATE_TIME_MINUTE).valueAsNumber()
                        ),
                (byte)envelope.getTLvFromTag(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_WEEKDAY_WEEKDAY).valueAsNumber(),
                envelope.getTLvFromTag(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_WEEKDAY_HOUR).valueAsNumber(),
                envelope.getTLvFromTag(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_WEEKDAY_MINUTE).valueAsNumber()
        );
    }

    /**
     * Decodes the payload of one tag-0 rule object: the values of tags 1 and 2 are themselves TLV
     * payloads parsed as times, and tag 11 gives the handle. Tag 12 is not read.
     */
    static PinCodeTimeRestrictionRule parsePinCodeTimeRestrictionRule(byte[] object) {

        TLV envelope = new TLV(object);

        PinCodeTimeRestrictionRuleTime from = parsePinCodeTimeRestrictionRuleTime(
                envelope.getTLvFromTag(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_OBJECT_TIME_FROM).value
        );
        PinCodeTimeRestrictionRuleTime to = parsePinCodeTimeRestrictionRuleTime(
                envelope.getTLvFromTag(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_OBJECT_TIME_TO).value
        );

        return new PinCodeTimeRestrictionRule(
                envelope.getTLvFromTag(AFI_CLASS_PIN_CODES_TLV_TAG_TIME_RESTRICTION_RULE_HANDLE).valueAsNumber(), from, to);
    }

    /**
     * Null or empty input yields an empty list. Otherwise only top-level entries with tag 0, the
     * rule-object tag, are decoded in order, and all others are ignored.
     */
    static List<PinCodeTimeRestrictionRule> parsePinCodeTimeRestrictionRules(byte[] object) {

        List<PinCodeTimeRestrictionRule> list = new ArrayList<>();

        if (object != null && object.length > 0) {
            TLV envelope = new TLV(object);
            for (TLV entry : envelope) {
                if (entry.tag == 0)
                    list.add(parsePinCodeTimeRestrictionRule(entry.value));
            }
        }
        return list;
    }




// Pin codes


    static byte[] getPinCodeBytes(List<PinCode> pinCodes) {

        // Each pin code becomes one TLV whose tag is its id and whose value is a status TLV (tag
        // 3) followed by a digits TLV (tag 1). The identifier tag 2 is not written.
        List<TLV> list = new ArrayList<>();

        for (PinCode pinCode : pinCodes) {

            DanaUtils.d("", pinCode.getId(), ", status: ",
                    pinCode.getStatus(), ", code: ", DanaUtils.byteArrayToHexString(pinCode.getPinCodeBytes()));

            TLV statusTlv = new TLV(PIN_PARAM_STATUS, pinCode.getStatus());
            TLV digitsTlv = new TLV(PIN_PARAM_DIGITS, pinCode.getPinCodeBytes());
            list.add(new TLV(pinCode.getId(), statusTlv, digitsTlv));

        }
        return TLV.TlvToBytes(list);
    }


    static byte[] getPinCodeIdBytesFromIds(byte[] ids) {

        // Builds eight bytes per id: the id as tag, length 6, then empty TLVs for digits,
        // identifier and status. For example, ids {5} gives {5, 6, 1, 0, 2, 0, 3, 0}, and an empty
        // array gives an empty result.
        byte[] bytes = new byte[ids.length * 8];

        int ofs = 0;
        for (byte id : ids) {
            bytes[ofs++] = id;
            // 6 is the inner payload size: three empty TLVs of two bytes each.
            bytes[ofs++] = (8 - 2);

            bytes[ofs++] = PIN_PARAM_DIGITS;
            bytes[ofs++] = 0;

            bytes[ofs++] = PIN_PARAM_IDENTIFIER;
            bytes[ofs++] = 0;

            bytes[ofs++] = PIN_PARAM_STATUS;
            bytes[ofs++] = 0;
        }

        return bytes;
    }






    /**
     * Each top-level entry is one pin code, with its tag used as the id. Its value is parsed as
     * nested TLVs, and status (tag 3) and digits (tag 1) are read without null checks, so both
     * must be present.
     */
    static List<PinCode> getPinCodesFromBytes(byte[] object) {
        List<PinCode> pinCodes = new ArrayList<>();
        DanaUtils.i("getPinCodesFromBytes, data: ", DanaUtils.byteArrayToHexString(object));
        TLV envelope = new TLV(object);
        for ( TLV entry : envelope ) {

            TLV parts = entry.valueAsTLV();
            TLV statusTlv = parts.getTLvFromTag(PIN_PARAM_STATUS);
            TLV pinCodeTlv = parts.getTLvFromTag(PIN_PARAM_DIGITS);

            // A zero-length digits field becomes null digits rather than an empty array.
            byte[] digitsBytes = pinCodeTlv.length == 0 ? null : pinCodeTlv.valueAsBytes();
            int status = statusTlv.valueAsNumber();

            DanaUtils.d("tag: ", entry.tag, ", len: ", entry.length, "\n",
                    ", param Digits: ", DanaUtils.byteArrayToHexString(digitsBytes), ", param status: ", status);

            pinCodes.add(new PinCode(entry.tag, status, digitsBytes));
        }
        DanaUtils.d("return list, len: ", pinCodes.size());
        return pinCodes;
    }



}
