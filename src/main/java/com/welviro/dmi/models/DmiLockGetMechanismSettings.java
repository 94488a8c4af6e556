/*
 * Result holding a dmi status and a map from lock mechanism setting to integer value. After
 * construction the map can be replaced through the plain setter or through the chaining variant,
 * which returns this.
 */
package com.welviro.dmi.models;

import com.welviro.dmi.Dmi_AfiClient_Lock;

import java.util.Map;

public class DmiLockGetMechanismSettings extends DmiStatus {

    private Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> lockMechanismSettings;

    public Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> getLockMechanismSettings() {
        return lockMechanismSettings;
    }

    public void setLockMechanismSettings(Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> lockMechanismSettings) {
        this.lockMechanismSettings = lockMechanismSettings;
    }

    /**
     * Works like the setter but returns this, so it can be chained onto other calls.
     */
    public DmiLockGetMechanismSettings lockMechanismSettings(Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> lockMechanismSettings) {
        this.lockMechanismSettings = lockMechanismSettings;
        return this;
    }

    public DmiLockGetMechanismSettings(Integer dmiStatus, Map<Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING, Integer> lockMechanismSettings){
        super(dmiStatus);
        this.lockMechanismSettings = lockMechanismSettings;
    }
}
