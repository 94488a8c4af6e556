/*
 * Result pairing a dmi status with a list of pin code time restriction rules. The list is returned
 * as the same reference it was given.
 */
package com.welviro.dmi.models;

import java.util.List;

public class DmiPinCodesTimeRestrictionRules extends DmiStatus{
    private final List<PinCodeTimeRestrictionRule> rules;

    public List<PinCodeTimeRestrictionRule> getRules() {
        return rules;
    }

    public DmiPinCodesTimeRestrictionRules(int dmi_status, List<PinCodeTimeRestrictionRule> rules){
        super(dmi_status);
        this.rules = rules;
    }
}
