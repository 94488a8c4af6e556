package com.welviro.dmi.models;

/**
 * Local time result. The native continuation calls the last field milliseconds, Dmi_jdeferred
 * calls it weekDayNumber; it is kept as given.
 */
public class DmiTimeStampStatus extends DmiStatus {
    private final int year;
    private final int month;
    private final int day;
    private final int hours;
    private final int minutes;
    private final int seconds;
    private final int eighth;

    public DmiTimeStampStatus(int dmiStatus, int year, int month, int day, int hours, int minutes, int seconds, int eighth) {
        super(dmiStatus);
        this.year = year;
        this.month = month;
        this.day = day;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        this.eighth = eighth;
    }

    @Override
    public String toString() {
        // Unpadded, and the status code is not printed: year 2018, month 6, day 2, 1:00:05 with a
        // last field of 0 prints "DmiTimeStampStatus: { 2018-6-2 1:0:5, 0 }".
        return "DmiTimeStampStatus: { " + year + "-" + month + "-" + day + " " + hours + ":" + minutes + ":" + seconds
                + ", " + eighth + " }";
    }
}
