/*
 * Formats log messages and writes them through android.util.Log. Each message is tagged with the
 * calling method's name, truncated to 18 characters, and prefixed with the caller's file and line.
 * The i, e, d and w methods all return at once when the debug flag is off, before any stack walk
 * or string building.
 */
package com.prirevel.blescans;

import android.util.Log;

import com.prirevel.BluetoothLeEkeyService;

class MLog {

    /**
     * Read once at class load from the service's debug constant; whoCalledMe ignores it.
     */
    private static final boolean LOG_ENABLED = BluetoothLeEkeyService.DLBUG;

    static String whoCalledMe(){
        StackTraceElement stackTraceElements[] = Thread.currentThread().getStackTrace();
        // Reads one frame further out than the log methods, so the result names the caller of
        // whoever called whoCalledMe.
        int stackLevel = 4;
        StackTraceElement e = stackTraceElements[stackLevel];
        final int stackLocationLN = e.getLineNumber();
        final String stackLocationFIL = e.getFileName();
        return "("+stackLocationFIL+":"+stackLocationLN+")";
    }

    static void i(Object... o){
        if(!LOG_ENABLED) return;
        String message = MLog.concat(o);

        final int stackDepth = 3;

        int stackLevel = stackDepth;
        // Index 3 is taken as the frame of the code that called i; calling i through another
        // helper would report the helper's location instead.
        StackTraceElement e = Thread.currentThread().getStackTrace()[stackLevel];
        int stackLocationLN = e.getLineNumber();
        String stackLocationFIL = e.getFileName();


        String methodName = e.getMethodName();
        // Tag limited to 18 characters, e.g. getDecryptedBroadcastContent becomes
        // getDecryptedBroadc, while shorter names stay whole.
        int socpeLength = Math.min(18,methodName.length());
        methodName = methodName.substring(0,socpeLength);

        message = "("+stackLocationFIL+":"+stackLocationLN+") "+ message;
        Log.i(methodName,message);

    }
    static void e(Object... o) {
        if (!LOG_ENABLED) return;
        String message = MLog.concat(o);

        final int stackDepth = 3;
        int stackLevel = stackDepth;
        StackTraceElement e = Thread.currentThread().getStackTrace()[stackLevel];
        int stackLocationLN = e.getLineNumber();
        String stackLocationFIL = e.getFileName();


        String methodName = e.getMethodName();
        int socpeLength = Math.min(18, methodName.length());
        methodName = methodName.substring(0, socpeLength);

        message = "(" + stackLocationFIL + ":" + stackLocationLN + ") " + message;
        Log.e(methodName, message);
    }

    private static String concat(Object... o){
        final StringBuilder sb = new StringBuilder();
        for(int i=0; i<o.length; i++){
            // Adding "" turns a null argument into the text null. No separators are inserted, so
            // callers pass their own ", " pieces between values.
            sb.append(o[i]+"");
        }
        return sb.toString();
    }

    static void d(Object... o){
        if(!LOG_ENABLED) return;

        String message = MLog.concat(o);

        final int stackDepth = 3;

        int stackLevel = stackDepth;
        StackTraceElement e = Thread.currentThread().getStackTrace()[stackLevel];
        int stackLocationLN = e.getLineNumber();
        String stackLocationFIL = e.getFileName();


        String methodName = e.getMethodName();
        int socpeLength = Math.min(18,methodName.length());
        methodName = methodName.substring(0, socpeLength);

        message = "("+stackLocationFIL+":"+stackLocationLN+") "+ message;
        // Debug messages are written at info priority, the same as i.
        Log.i(methodName,message);

    }

    static void w(Object... o) {
        if (!LOG_ENABLED) return;
        String message = MLog.concat(o);

        final int stackDepth = 3;

        int stackLevel = stackDepth;
        StackTraceElement e = Thread.currentThread().getStackTrace()[stackLevel];
        int stackLocationLN = e.getLineNumber();
        String stackLocationFIL = e.getFileName();


        String methodName = e.getMethodName();
        int socpeLength = Math.min(18,methodName.length());
        methodName = methodName.substring(0, socpeLength);

        message = "("+stackLocationFIL+":"+stackLocationLN+") "+ message;
        Log.w(methodName, message);
    }

}
