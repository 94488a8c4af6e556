package com.prirevel.devices.interfaces;

import com.welviro.dmi.exceptions.DmiException;
import com.welviro.dmi.models.DmiTimeStampStatus;
import com.prirevel.devices.models.settings.LockSetting;

import java.util.Map;

import org.jdeferred.Promise;

/**
 * Device whose lock settings can be read together with time info and pad pairing.
 */
public interface ConfigurableDeviceV3 extends ConfigurableDevice {

    /**
     * Result of a combined read: the settings map together with the lock's timestamp status.
     */
    interface GetLockSettings {
        Map<LockSetting, Integer> getSettings();
        DmiTimeStampStatus getTime();
    }

    /**
     * Gets the lock settings together with the lock time info.
     * @return the lock timestamp & lock settings
     */
    Promise<ConfigurableDeviceV3.GetLockSettings, DmiException, Void> getLockSettingTimeInfoAndPadPairing();
}
