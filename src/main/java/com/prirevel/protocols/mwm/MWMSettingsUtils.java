package com.prirevel.protocols.mwm;

import com.prirevel.devices.models.settings.LockSetting;

import java.util.Map;

/**
 * Util for MWM settings.
 */

public class MWMSettingsUtils {

    /**
     * Get the MWM byte value of a lock setting, or its default if the setting is absent.
     * @param lockSetting the setting to look up
     * @param settings the current settings
     * @return setting value as byte
     */
    public static byte getMWMSettingsByteOrDefault(LockSetting lockSetting,
                                                   Map<LockSetting, Integer> settings) {
        // byteValue keeps only the low 8 bits, so 300 becomes 44.
        if (settings.containsKey(lockSetting)) {
            return settings.get(lockSetting).byteValue();
        } else { // if settings not present, fill in some useful values
            return defaultMWMByte(lockSetting);
        }
    }

    /**
     * Returns the MWM parameter ID for the lock settings; always 0.
     */
    public static byte getMWMLockSettingsParameterId(Map<LockSetting, Integer> settings) {
        // The settings map is not read; the result is 0 for any input.
        return 0;
    }

    private static byte defaultMWMByte(LockSetting settingId) {
        byte b;
        switch (settingId) {
            case SPEED:
                b = (byte) 3;
                break;
            case DEGREES:
                b = (byte) 9;
                break;
            case SOUND:
                b = (byte) 1;
                break;
            case VOUT_TIME_ACTIVE:
            case RELAY_1_TIME_ACTIVE:
            case RELAY_2_TIME_ACTIVE:
                b = (byte) (3);
                break;
            case DIRECTION:
            case AUTO_LOCK_TIMER:
            case TWIST_ASSIST:
            case BRAKE_AND_GO_BACK:
            case BLOCKED_TO_BLOCKED:
                b = (byte) 0;
                break;
            // Any setting not listed above also defaults to 0.
            default:
                b = (byte) 0;
        }

        return b;
    }
}
