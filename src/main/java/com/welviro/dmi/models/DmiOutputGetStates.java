/*
 * Stores the raw output state bytes and parses them into an output-to-value map with
 * IOValue.parseOutputStates on each getOutputStates call.
 */
package com.welviro.dmi.models;

import com.welviro.dmi.Dmi_AfiClient_UMV3;

import java.util.Map;

public class DmiOutputGetStates extends DmiStatus{

    private final byte[] outputStates;

    public Map<Dmi_AfiClient_UMV3.OutputID, Dmi_AfiClient_UMV3.IOValue> getOutputStates(){
        return Dmi_AfiClient_UMV3.IOValue.parseOutputStates(outputStates);
    }

    public DmiOutputGetStates(int dmiStatus, byte[] outputStates){
        super(dmiStatus);
        this.outputStates = outputStates;
    }
}
