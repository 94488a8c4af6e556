/*
 * Sends log lines to android.util.Log only when BluetoothLeEkeyService.DLBUG is true. Each of i,
 * e, d and w joins its arguments with concat and reads a fixed stack frame to find its caller. It
 * then logs with the caller's method name as the tag and the caller's file and line as a message
 * prefix.
 */
package com.prirevel.keys;

import android.util.Log;

import com.prirevel.BluetoothLeEkeyService;

/*
Logging class that tags messages with the calling method, file and line.
 */
class MLog {

  /**
   * Read once at class load; when false the log methods return at once, though callers still build
   * their argument arrays.
   */
  private static final boolean LOG_ENABLED = BluetoothLeEkeyService.DLBUG;

  static String whoCalledMe() {
    // Looks one frame deeper than the log methods, so it reports the caller of whoever called
    // whoCalledMe.
    StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
    int line = ste.getLineNumber();
    String name = ste.getFileName();
    return "(" + name + ":" + line + ")";
  }

  static void i(Object... msg) {
    if (!LOG_ENABLED) {
      return;
    }
    String s = concat(msg);
    // Frame index 3 is fixed, so calling these methods through another helper would report that
    // helper instead of the real caller.
    StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
    int line = ste.getLineNumber();
    String name = ste.getFileName();
    // The tag is cut to 18 characters, e.g. setEkeyV3KeyAndInitProperties becomes
    // setEkeyV3KeyAndIni.
    Log.i(ste.getMethodName().substring(0, Math.min(18, ste.getMethodName().length())), "(" + name + ":" + line + ") " + s);
  }

  static void e(Object... msg) {
    if (!LOG_ENABLED) {
      return;
    }
    String s = concat(msg);
    StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
    int line = ste.getLineNumber();
    String name = ste.getFileName();
    Log.e(ste.getMethodName().substring(0, Math.min(18, ste.getMethodName().length())), "(" + name + ":" + line + ") " + s);
  }

  private static String concat(Object... msg) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < msg.length; i++) {
      // No separators are added, and a null argument becomes "null".
      sb.append("" + msg[i]);
    }
    return sb.toString();
  }

  static void d(Object... msg) {
    if (!LOG_ENABLED) {
      return;
    }
    String s = concat(msg);
    StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
    int line = ste.getLineNumber();
    String name = ste.getFileName();
    Log.i(ste.getMethodName().substring(0, Math.min(18, ste.getMethodName().length())), "(" + name + ":" + line + ") " + s);
  }

  static void w(Object... msg) {
    if (!LOG_ENABLED) {
      return;
    }
    String s = concat(msg);
    StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
    int line = ste.getLineNumber();
    String name = ste.getFileName();
    Log.w(ste.getMethodName().substring(0, Math.min(18, ste.getMethodName().length())), "(" + name + ":" + line + ") " + s);
  }
}
