/*
 * Debug logging helpers that join any number of message parts and prefix the result with the
 * calling site's file and line, read from the current thread's stack trace. Each of i, e, d and w
 * returns at once when LOG_ENABLED is false, so no stack walk or string building is done.
 */
package com.prirevel.devices.models;

import android.util.Log;

import com.prirevel.BluetoothLeEkeyService;

class MLog {
    /**
     * Read once when the class is initialised, so a later change to the source flag does not
     * affect this class.
     */
    private static final boolean LOG_ENABLED = BluetoothLeEkeyService.DLBUG;

    static String whoCalledMe() {
        // Frame 4 is one further out than the frame 3 used by the logging methods, so the result
        // names the caller of whoever invoked this, formatted like (Lock.java:57).
        StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
        int line = ste.getLineNumber();
        String file = ste.getFileName();
        return "(" + file + ":" + line + ")";
    }

    static void i(Object... msgParts) {
        if (!LOG_ENABLED) return;
        String msg = concat(msgParts);
        StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
        int line = ste.getLineNumber();
        String file = ste.getFileName();
        String method = ste.getMethodName();
        // The tag is the calling method's name cut to at most 18 characters; for example, a
        // 25-character name keeps only its first 18.
        Log.d(method.substring(0, Math.min(18, method.length())), "(" + file + ":" + line + ") " + msg);
    }

    static void e(Object... msgParts) {
        if (!LOG_ENABLED) return;
        String msg = concat(msgParts);
        StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
        int line = ste.getLineNumber();
        String file = ste.getFileName();
        String method = ste.getMethodName();
        Log.e(method.substring(0, Math.min(18, method.length())), "(" + file + ":" + line + ") " + msg);
    }

    private static String concat(Object... msgParts) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < msgParts.length; i++) {
            // Appending "" turns a null part into the text null rather than throwing. No separator
            // is inserted, so callers supply their own spaces.
            sb.append(msgParts[i] + "");
        }
        return sb.toString();
    }

    static void d(Object... msgParts) {
        if (!LOG_ENABLED) return;
        String msg = concat(msgParts);
        StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
        int line = ste.getLineNumber();
        String file = ste.getFileName();
        String method = ste.getMethodName();
        Log.i(method.substring(0, Math.min(18, method.length())), "(" + file + ":" + line + ") " + msg);
    }

    static void w(Object... msgParts) {
        if (!LOG_ENABLED) return;
        String msg = concat(msgParts);
        StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
        int line = ste.getLineNumber();
        String file = ste.getFileName();
        String method = ste.getMethodName();
        Log.w(method.substring(0, Math.min(18, method.length())), "(" + file + ":" + line + ") " + msg);
    }

}
