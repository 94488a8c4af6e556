/*
 * Holds a base offset and a list of TimeZoneTransition entries, each with its own start time and
 * offset. All values are kept exactly as supplied.
 */
package com.welviro.dmi.models;

import java.util.List;

public class TimeZoneInformation {
    private final int offset;
    private final List<TimeZoneTransition> transitions;

    public TimeZoneInformation(int offset, List<TimeZoneTransition> transitions){
        this.offset = offset;
        this.transitions = transitions;
    }

    public int getOffset(){
        return offset;
    }

    public List<TimeZoneTransition> getTransitions(){
        return transitions;
    }
}
