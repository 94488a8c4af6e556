/*
 * One time restriction rule: a handle plus a start time point and an end time point. toString
 * calls toString on both points, so both must be non-null when the rule is printed.
 */
package com.welviro.dmi.models;

public class PinCodeTimeRestrictionRule {

    private final int handle;

    private final PinCodeTimeRestrictionRuleTime from;
    private final PinCodeTimeRestrictionRuleTime to;

    public int getHandle() {
        return handle;
    }

    public PinCodeTimeRestrictionRuleTime getFrom() {
        return from;
    }

    public PinCodeTimeRestrictionRuleTime getTo() {
        return to;
    }



    public PinCodeTimeRestrictionRule(int handle, PinCodeTimeRestrictionRuleTime from, PinCodeTimeRestrictionRuleTime to) {
        this.handle = handle;
        this.from = from;
        this.to = to;
    }

    @Override
    public String toString() {
        return "handle: "+handle+" from: "+from.toString()+" to: "+to.toString();
    }
}
