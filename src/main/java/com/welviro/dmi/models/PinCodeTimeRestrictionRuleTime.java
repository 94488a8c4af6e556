/*
 * One end of a time restriction rule: a date-time object, a weekday bitmask, and an hour and a
 * minute. Each weekday constant is a single bit, with Monday lowest at 1 and Sunday at 64, so
 * several days combine with bitwise OR.
 */
package com.welviro.dmi.models;

import java.util.Locale;

public class PinCodeTimeRestrictionRuleTime {
    public static final byte WEEKDAY_DISABLED = 0;
    public static final byte WEEKDAY_MONDAY = 1;
    public static final byte WEEKDAY_TUESDAY = 1 << 1;
    public static final byte WEEKDAY_WEDNESDAY = 1 << 2;
    public static final byte WEEKDAY_THURSDAY = 1 << 3;
    public static final byte WEEKDAY_FRIDAY = 1 << 4;
    public static final byte WEEKDAY_SATURDAY = (byte)(1 << 5);
    public static final byte WEEKDAY_SUNDAY = (byte)(1 << 6);

    private final PinCodeTimeRestrictionDateTime dateTime;
    private final byte weekDay;
    private final int weekHour;
    private final int weekMinute;

    public PinCodeTimeRestrictionDateTime getDateTime() {
        return dateTime;
    }

    public byte getWeekDay() {
        return weekDay;
    }

    public int getWeekHour() {
        return weekHour;
    }

    public int getWeekMinute() {
        return weekMinute;
    }

    public PinCodeTimeRestrictionRuleTime(PinCodeTimeRestrictionDateTime dateTime, byte weekDay, int weekHour, int weekMinute) {
        this.dateTime = dateTime;
        this.weekDay = weekDay;
        this.weekHour = weekHour;
        this.weekMinute = weekMinute;
    }

    @Override
    public String toString() {
        // Masking with 0xFF stops a byte with its top bit set from sign-extending into 32 binary
        // digits. Padding then gives 8 digits, so Monday|Friday (17) prints "00010001".
        String weekDayString = Integer.toBinaryString(weekDay & 0xFF);
        while (weekDayString.length() < 8)
            weekDayString = "0" + weekDayString;
        // Hour 7 and minute 5 print as "07:05".
        return String.format(Locale.UK, "PinTimePnt: { weekday: %s, hh:mm: %02d:%02d,\n   %s: \n}", weekDayString, weekHour, weekMinute, dateTime.toString());
    }
}
