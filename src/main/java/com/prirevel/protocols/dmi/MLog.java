package com.prirevel.protocols.dmi;

import android.util.Log;

import com.prirevel.BluetoothLeEkeyService;

/**
 * Logging helpers that tag each line with the caller's method name and file position; all output
 * is dropped when LOG_ENABLED is false.
 */
class MLog
{

	private static final boolean LOG_ENABLED = BluetoothLeEkeyService.DLBUG;
	
	static String whoCalledMe()
	{
		// Index 4 skips getStackTrace, this method and the MLog method that called it, naming the
		// code that called that caller.
		final StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
		int line = ste.getLineNumber();
		return "(" + ste.getFileName() + ":" + line + ")";
	}

	static void i(Object... setShow)
	{
		if (!LOG_ENABLED)
			return;
		final String text = concat(setShow);
		// Index 3 skips getStackTrace and this method, leaving the direct caller of MLog.
		final StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
		int line = ste.getLineNumber();

		// The caller's method name, truncated, is used as the log tag.
		Log.i(ste.getMethodName().substring(0,
				Math.min(18, ste.getMethodName().length())),
				"(" + ste.getFileName() + ":" + line + ") " + text);
	}

	static void e(Object... setShow)
	{
		if (!LOG_ENABLED)
			return;
		final String text = concat(setShow);
		final StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
		int line = ste.getLineNumber();

		// The caller's method name, truncated, is used as the log tag.
		Log.e(ste.getMethodName().substring(0,
				Math.min(18, ste.getMethodName().length())),
				"(" + ste.getFileName() + ":" + line + ") " + text);
	}

	private static String concat(Object... setShow)
	{
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < setShow.length; i++)
			sb.append(setShow[i] + "");
		return sb.toString();
	}

	/**
	 * Debug output goes through Log.i, so it shows at info level.
	 */
	static void d(Object... setShow)
	{
		if (!LOG_ENABLED)
			return;
		final String text = concat(setShow);
		final StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
		int line = ste.getLineNumber();

		// The caller's method name, truncated, is used as the log tag.
		Log.i(ste.getMethodName().substring(0,
				Math.min(18, ste.getMethodName().length())),
				"(" + ste.getFileName() + ":" + line + ") " + text);
	}

	static void w(Object... setShow)
	{
		if (!LOG_ENABLED)
			return;
		final String text = concat(setShow);
		final StackTraceElement ste = Thread.currentThread().getStackTrace()[3];
		int line = ste.getLineNumber();

		// The caller's method name, truncated, is used as the log tag.
		Log.w(ste.getMethodName().substring(0,
				Math.min(18, ste.getMethodName().length())),
				"(" + ste.getFileName() + ":" + line + ") " + text);
	}

}
