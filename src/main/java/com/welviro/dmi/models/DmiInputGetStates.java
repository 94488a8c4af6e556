/*
 * Keeps the input states as raw bytes and passes them to
 * Dmi_AfiClient_UMV3.IOValue.parseInputStates on every getInputStates call. Parsing therefore runs
 * on each call, not once.
 */
package com.welviro.dmi.models;

import com.welviro.dmi.Dmi_AfiClient_UMV3;

import java.util.Map;

public class DmiInputGetStates extends DmiStatus{

    private final byte[] inputStates;

    public DmiInputGetStates(Integer dmiStatus, byte[] inputStates){
        super(dmiStatus);
        this.inputStates = inputStates;
    }

    public Map<Dmi_AfiClient_UMV3.InputID, Dmi_AfiClient_UMV3.IOValue> getInputStates(){
        return Dmi_AfiClient_UMV3.IOValue.parseInputStates(inputStates);
    }
}
