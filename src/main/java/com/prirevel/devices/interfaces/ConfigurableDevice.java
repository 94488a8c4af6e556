/*
 * Reads and writes a device's lock settings as LockSetting keys with integer values;
 * getValidLockSettings returns its list directly, while fetch and save are void and take
 * continuation objects.
 */
package com.prirevel.devices.interfaces;

import com.prirevel.devices.models.DanaDevice;
import com.prirevel.devices.models.settings.LockSetting;

import java.util.List;
import java.util.Map;

public interface ConfigurableDevice {

    List<LockSetting> getValidLockSettings();

    void getLockSettings(List<LockSetting> settingsToFetch, DanaDevice.SettingsContinuation continuation);

    void saveLockSettings(Map<LockSetting, Integer> newSettings, DanaDevice.Continuation continuation);
}
