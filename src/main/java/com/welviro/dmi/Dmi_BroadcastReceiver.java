/*
 * Screens advertisement manufacturer data and wraps only matching payloads in
 * Dmi_BroadcastContent, returning null for the rest.
 */
package com.welviro.dmi;

@SuppressWarnings("WeakerAccess")
public class Dmi_BroadcastReceiver {
    public static final int WELVIRO_MANUFACTURE_SPECIFIC_DATA = 0x01C8;
    private static byte DMI_PAYLOAD_VERSION = 0x02;

    public static Dmi_BroadcastContent createFromAdvertisement(byte[] manufaktureSpecificData) {
        if (!isDmiDevice(manufaktureSpecificData)) return null;
        return new Dmi_BroadcastContent(manufaktureSpecificData);
    }

    public static boolean isDmiDevice(byte[] data) {
        if (data == null) return false;
        // Requiring exactly 24 bytes keeps Dmi_BroadcastContent's copy of bytes 8 to 23 in range.
        if (data.length != 24) return false;
        if (data[0] != DMI_PAYLOAD_VERSION) return false;
        return true;
    }
}
