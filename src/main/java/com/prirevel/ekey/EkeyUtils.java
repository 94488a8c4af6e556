/*
 * Debug and error logging helpers that join their arguments into one message and tag it with the
 * calling method, file and line. Both return at once when the DLBUG flag was off at class load.
 */
package com.prirevel.ekey;

import android.util.Log;

import com.prirevel.BluetoothLeEkeyService;

class EkeyUtils {
    /**
     * Copied once when the class loads, so later changes to DLBUG have no effect here.
     */
    private static boolean log = BluetoothLeEkeyService.DLBUG;

    private static String concat(Object... args) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            b.append("" + args[i]);
        }
        return b.toString();
    }

    static void d(Object... args) {
        if (!log) {
            return;
        }
        String message = concat(args);
        StackTraceElement[] t = Thread.currentThread().getStackTrace();
        // Frame 3 is taken as the caller of d or e; calling these through another helper shifts
        // the frame and logs the wrong location.
        StackTraceElement l = t[3];
        int line = l.getLineNumber();
        String file = l.getFileName();
        String method = l.getMethodName();

        // Tags are cut to 18 characters, e.g. lookupFwBySerialNumber becomes lookupFwBySerialNu.
        int mMethodLength = Math.min(18, method.length());
        method = method.substring(0, mMethodLength);

        Log.d(method, "(" + file + ":" + line + ") " + message);
    }

    static void e(Object... args) {
        if (!log) {
            return;
        }
        String message = concat(args);
        StackTraceElement[] t = Thread.currentThread().getStackTrace();
        StackTraceElement l = t[3];
        int line = l.getLineNumber();
        String file = l.getFileName();
        String method = l.getMethodName();

        int mMethodLength = Math.min(18, method.length());
        method = method.substring(0, mMethodLength);

        Log.e(method, "(" + file + ":" + line + ") " + message);
    }
}
