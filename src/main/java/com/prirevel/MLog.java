/*
 * Debug logging helpers that join their arguments into one string, prefix it with the calling
 * frame's file and line, and pass it to android.util.Log with the calling method's name as tag.
 * When LOG_ENABLED is false, every logging method returns at once, so no joining or stack walk
 * happens. Frames are picked at fixed stack offsets, so these methods must be called directly by
 * the code whose location should show.
 */
package com.prirevel;

import android.util.Log;

class MLog {
    /**
     * Read once when the class loads; a later change to the service flag has no effect here.
     */
    private static final boolean LOG_ENABLED = BluetoothLeEkeyService.DLBUG;

    static String whoCalledMe() {
        final StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        // This is one frame deeper than the index 3 used by the logging methods, so it names the
        // caller of whoever called whoCalledMe, as "(File.java:42)".
        final StackTraceElement e = traceElements[4];
        final String shortFileName = e.getFileName();
        final int lineNumber = e.getLineNumber();
        return "(" + shortFileName + ":" + lineNumber + ")";
    }

    static void i(Object... objectsToPrint) {
        if (!LOG_ENABLED) {
            return;
        }
        String outString = concat(objectsToPrint);
        final StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        // Index 3 is taken as the frame that called this method; wrapping i in another helper
        // would make every entry report that helper instead.
        final StackTraceElement e = traceElements[3];
        final int lineNumber = e.getLineNumber();
        final String fileName = e.getFileName();
        // Tags are cut to 18 characters, so onConnectionStateChange becomes onConnectionStateC.
        final String tag = e.getMethodName().substring(0, Math.min(18, e.getMethodName().length()));
        outString = "(" + fileName + ":" + lineNumber + ") " + outString;
        Log.i(tag, outString);
    }

    static void e(Object... objectsToPrint) {
        if (!LOG_ENABLED) {
            return;
        }
        String outString = concat(objectsToPrint);
        final StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        final StackTraceElement e = traceElements[3];
        final int lineNumber = e.getLineNumber();
        final String fileName = e.getFileName();
        final String tag = e.getMethodName().substring(0, Math.min(18, e.getMethodName().length()));
        outString = "(" + fileName + ":" + lineNumber + ") " + outString;
        Log.e(tag, outString);
    }

    private static String concat(Object... objectsToPrint) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < objectsToPrint.length; i++) {
            // No separator is added and null prints as "null", so i("status: ", 19) yields
            // "status: 19".
            builder.append("" + objectsToPrint[i]);
        }
        return builder.toString();
    }

    static void d(Object... objectsToPrint) {
        if (!LOG_ENABLED) {
            return;
        }
        String outString = concat(objectsToPrint);
        final StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        final StackTraceElement e = traceElements[3];
        final int lineNumber = e.getLineNumber();
        final String fileName = e.getFileName();
        final String tag = e.getMethodName().substring(0, Math.min(18, e.getMethodName().length()));
        outString = "(" + fileName + ":" + lineNumber + ") " + outString;
        Log.i(tag, outString);
    }

    static void w(Object... objectsToPrint) {
        if (!LOG_ENABLED) {
            return;
        }
        String outString = concat(objectsToPrint);
        final StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        final StackTraceElement e = traceElements[3];
        final int lineNumber = e.getLineNumber();
        final String fileName = e.getFileName();
        final String tag = e.getMethodName().substring(0, Math.min(18, e.getMethodName().length()));
        outString = "(" + fileName + ":" + lineNumber + ") " + outString;
        Log.w(tag, outString);
    }
}
