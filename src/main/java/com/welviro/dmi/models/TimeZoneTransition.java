/*
 * Pairs a start time with an offset. toString gives ", {startTime: 100, offset: 3600" for start
 * 100 and offset 3600.
 */
package com.welviro.dmi.models;

public class TimeZoneTransition {
    private final int startTime;
    private final int offset;

    public int getStartTime(){
        return startTime;
    }

    public int getOffset(){
        return offset;
    }

    public TimeZoneTransition(int startTime, int offset){
        this.startTime = startTime;
        this.offset = offset;
    }

    public String toString(){
        return ", {startTime: "+startTime+", offset: "+offset;
    }
}
