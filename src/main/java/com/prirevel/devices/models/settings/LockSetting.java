/*
 * Lists the lock settings the app works with and converts five of them to and from the library's
 * lock mechanism settings. AUTO_LOCK_TIMER is paired with AUTO_LATCH, and the other four pairs
 * share the same name.
 */
package com.prirevel.devices.models.settings;

import com.welviro.dmi.Dmi_AfiClient_Lock;

public enum LockSetting {
    SPEED,
    TWIST_ASSIST,
    DIRECTION,
    AUTO_LOCK_TIMER,
    BRAKE_AND_GO_BACK,
    DEGREES,
    SOUND,
    BLOCKED_TO_BLOCKED,
    UMV2_MODE,
    VOUT_TIME_ACTIVE,
    VOUT_TIME_DELAY,
    RELAY_1_TIME_ACTIVE,
    RELAY_1_TIME_DELAY,
    RELAY_2_TIME_ACTIVE,
    RELAY_2_TIME_DELAY;

    /**
     * Only SPEED, TWIST_ASSIST, AUTO_LOCK_TIMER, BRAKE_AND_GO_BACK and BLOCKED_TO_BLOCKED map; any
     * other constant, e.g. SOUND, falls out of the switch and throws, and a null argument throws
     * NullPointerException at the switch.
     */
    public static Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING getCorrespondingAfiLockMech(LockSetting lockSetting) {
        switch (lockSetting) {
            case SPEED:
                return Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING.SPEED;
            case TWIST_ASSIST:
                return Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING.TWIST_ASSIST;
            case AUTO_LOCK_TIMER:
                return Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING.AUTO_LATCH; //auto latch is auto lock timer
            case BRAKE_AND_GO_BACK:
                return Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING.BRAKE_AND_GO_BACK;
            case BLOCKED_TO_BLOCKED:
                return Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING.BLOCKED_TO_BLOCKED;
        }
        throw new RuntimeException("There is no corresponding Afi_lock_mechanism_setting to: " +
                LockSetting.class.getSimpleName() + "." + lockSetting);
    }

    /**
     * Returns null for settings that have no corresponding LockSetting.
     */
    public static LockSetting getLockSettingFromAfi(Dmi_AfiClient_Lock.AFI_LOCK_MECHANISM_SETTING afiSetting) {
        // Inverse of getCorrespondingAfiLockMech for the five mapped values, so a round trip
        // returns the starting setting; a null afiSetting throws NullPointerException at the
        // switch instead of returning null.
        switch (afiSetting) {
            case AUTO_LATCH:
                return AUTO_LOCK_TIMER; //auto latch is auto lock timer
            case BLOCKED_TO_BLOCKED:
                return BLOCKED_TO_BLOCKED;
            case BRAKE_AND_GO_BACK:
                return BRAKE_AND_GO_BACK;
            case SPEED:
                return SPEED;
            case TWIST_ASSIST:
                return TWIST_ASSIST;
        }
        return null;
    }



}
