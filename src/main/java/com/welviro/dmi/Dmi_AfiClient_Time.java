/*
 * Offers the device's time operations (setting UTC time, setting time-zone data and reading local
 * time) and encodes time-zone data into TLV bytes. The Promise-returning methods resolve through
 * Dmi_jdeferred, while the continuation overload of setUtcTime goes through the Dmi singleton.
 * getTimeZoneInformationBytes places the base offset beside a transitions TLV that nests one child
 * per transition.
 */
package com.welviro.dmi;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiStatus;
import com.welviro.dmi.models.DmiTimeStampStatus;
import com.welviro.dmi.models.TimeZoneTransition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdeferred.Promise;

public class Dmi_AfiClient_Time {

    static final int AFI_CLASS_TIME_TLV_TAG_TIME_ZONE_INFORMATION_OFFSET = 1;
    static final int AFI_CLASS_TIME_TLV_TAG_TIME_ZONE_INFORMATION_TRANSITIONS = 2;
    static final int AFI_CLASS_TIME_TLV_TAG_TIME_ZONE_TRANSITION = 3;
    static final int AFI_CLASS_TIME_TLV_TAG_TIME_ZONE_TRANSITION_START_TIME = 4;
    static final int AFI_CLASS_TIME_TLV_TAG_TIME_ZONE_TRANSITION_OFFSET = 5;

    /*
        Set UTC Time
     */

    public static Promise<DmiStatus, DmiException, Void> setUtcTime(int utcTime) {
        return Dmi_jdeferred.setUtcTimeJd(utcTime);
    }
    /**
     * Callback form: returns the int from Dmi's setUtcTime and reports through the continuation
     * instead of a promise.
     */
    public static int setUtcTime(int utcTime, Dmi.BasicContinuation continuation) {
        return Dmi.getInstance().setUtcTime(utcTime, continuation);
    }

    /*
        Set TimeZone
 */


    public static Promise<DmiStatus, DmiException, Void> setTimeZoneInformation(int timeZoneInformation, List<TimeZoneTransition> transitions) {
        return Dmi_jdeferred.timeSetTimeZoneInformation(timeZoneInformation, transitions);
    }


    /*
        Get local Time
     */

    public static Promise<DmiTimeStampStatus, DmiException, Void> getLocalTime() {
        return Dmi_jdeferred.getLocalTime();
    }



    static Boolean TimeZoneInformationParsingTest() {
        // Only the byte comparison below can set this to true.
        Boolean success = false;
        List<TimeZoneTransition> transitions = new ArrayList<>();
        transitions.add(new TimeZoneTransition(1522029600, 7200));
        transitions.add(new TimeZoneTransition(1540778400, 3600));
        transitions.add(new TimeZoneTransition(1546308000, -18000));
        byte[] result = getTimeZoneInformationBytes(3600, transitions);

        success = Arrays.equals(result, new byte[]{});

        return success;
    }

    /**
     * Output holds the base offset (tag 1) and then tag 2, whose value concatenates one tag-3 TLV
     * per transition, each containing a start time (tag 4) and an offset (tag 5). Transitions keep
     * list order, so the test's three entries give three tag-3 children.
     */
    static byte[] getTimeZoneInformationBytes(int timeZoneOffset, List<TimeZoneTransition> transitions) {

        List<TLV> list = new ArrayList<>();
        List<TLV> transitionsTlv = new ArrayList<>();

        DanaUtils.d("timeZoneOffset: ", timeZoneOffset);

        for (TimeZoneTransition transition : transitions) {
            DanaUtils.d("transitionOffset: ", transition.getOffset(), ", transitionStart: ", transition.getStartTime());
            TLV startTime = new TLV(AFI_CLASS_TIME_TLV_TAG_TIME_ZONE_TRANSITION_START_TIME, transition.getStartTime());
            TLV offset = new TLV(AFI_CLASS_TIME_TLV_TAG_TIME_ZONE_TRANSITION_OFFSET, transition.getOffset());
            TLV temp = new TLV(AFI_CLASS_TIME_TLV_TAG_TIME_ZONE_TRANSITION, startTime, offset);
            transitionsTlv.add(temp);
        }


        // The offset is written first and the transitions second, even though the transitions were
        // built earlier.
        list.add(new TLV(AFI_CLASS_TIME_TLV_TAG_TIME_ZONE_INFORMATION_OFFSET, timeZoneOffset));
        list.add(new TLV(AFI_CLASS_TIME_TLV_TAG_TIME_ZONE_INFORMATION_TRANSITIONS, TLV.TlvToBytes(transitionsTlv)));
        return TLV.TlvToBytes(list);
    }
}
