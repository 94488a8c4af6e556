/*
 * Immutable holder of five ints whose constructor stores them without any range check, so a month
 * of 13 or a minute of 75 is kept as given. The getters return the stored values.
 */
package com.welviro.dmi.models;

/**
 * A calendar point of a time restriction rule, to the minute.
 */
public class PinCodeTimeRestrictionDateTime {
    private final int year;
    private final int month;
    private final int dayOfMonth;
    private final int hour;
    private final int minute;

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    /**
     * The parameters follow the order year, month, dayOfMonth, hour, minute, and because all five
     * are ints a call with two of them swapped still compiles.
     */
    public PinCodeTimeRestrictionDateTime(int year, int month, int dayOfMonth, int hour, int minute) {
        this.year = year;
        this.month = month;
        this.dayOfMonth = dayOfMonth;
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public String toString() {
        // Unpadded, e.g. "dateTime: 2018-6-2 1:0".
        return "dateTime: " + year + "-" + month + "-" + dayOfMonth + " " + hour + ":" + minute;
    }
}
