/*
 * Result holding a dmi status and a map from PinCodeSetting keys to integer values. The map is
 * returned as stored.
 */
package com.welviro.dmi.models;

import java.util.Map;

public class PinCodeSettings extends DmiStatus {

    private Map<PinCodeSetting, Integer> pinSettings;

    public Map<PinCodeSetting, Integer> getPinCodeSettings() {
        return pinSettings;
    }

    public PinCodeSettings(Integer dmi_status, Map<PinCodeSetting, Integer> pinSettings) {
        super(dmi_status);
        this.pinSettings = pinSettings;
    }

    public enum PinCodeSetting{
        PIN_CODE_SETTING_NONE, PIN_CODE_SETTING_STATUS, PIN_CODE_SETTING_EASY_LOCK
    }
}
