package com.prirevel.utils;

import com.prirevel.keys.DLKey;

@SuppressWarnings("WeakerAccess")
public class BleUtils {

    /**
     * Returns false for every key type; the parameter is not read.
     */
    public static boolean getAndroidVersionPreferedAutoConnectType(DLKey.DLKeyType keyType) {
        return false;
    }


    /**
     * Checks if a given BLE device is a BlueRadios module based on its MAC address in String format
     *
     * @param macAddress mac address as string
     * @return True if is a BlueRadios module
     */
    public static boolean isBlueRadiosModuleAddress(String macAddress) {
        // Compares the first eight characters, which are the first three colon-separated octets,
        // so the address must be uppercase with colons and at least eight characters long.
        return macAddress.substring(0, 8).compareTo("EC:FE:7E") == 0;
    }
}
