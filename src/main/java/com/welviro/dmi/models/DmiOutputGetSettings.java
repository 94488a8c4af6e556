/*
 * Stores the raw output settings bytes and parses them into a list with
 * UniversalOutputSetting.parseOutputSettings on each getOutputSettings call.
 */
package com.welviro.dmi.models;

import com.welviro.dmi.Dmi_AfiClient_UMV3;

import java.util.List;

public class DmiOutputGetSettings extends DmiStatus{

    private final byte[] outputSettings;

    public DmiOutputGetSettings(Integer dmiStatus, byte[] outputSettings){
        super(dmiStatus);
        this.outputSettings = outputSettings;
    }

    public List<Dmi_AfiClient_UMV3.UniversalOutputSetting> getOutputSettings() {
        return Dmi_AfiClient_UMV3.UniversalOutputSetting.parseOutputSettings(outputSettings);
    }
}
