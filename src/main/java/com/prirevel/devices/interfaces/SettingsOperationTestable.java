/*
 * One call that takes new lock setting values, keyed by LockSetting, with a continuation, to save
 * the settings and operate the device.
 */
package com.prirevel.devices.interfaces;

import com.prirevel.devices.models.DanaDevice;
import com.prirevel.devices.models.settings.LockSetting;

import java.util.Map;

public interface SettingsOperationTestable {

    void saveSettingsAndOperate(Map<LockSetting, Integer> newSettings, final DanaDevice.Continuation continuation);
}
