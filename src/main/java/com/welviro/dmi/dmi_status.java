package com.welviro.dmi;

/**
 * Text for the dmi status codes this code knows of (see DmiException and Dmi_jdeferred.isError).
 */
public class dmi_status {
    public static String getStringRepresentation(int dmiStatus) {
        switch (dmiStatus) {
            case 0: return "no error";
            case 4: return "busy";
            case 9: return "unsupported";
            case 11: return "no reply";
            case 15: return "connection lost";
            case 18: return "afi error";
            case 19: return "already connected";
            // Never returns null; an unknown code 7 gives "dmi status 7".
            default: return "dmi status " + dmiStatus;
        }
    }
}
