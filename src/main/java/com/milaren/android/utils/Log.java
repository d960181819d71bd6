package com.milaren.android.utils;

import com.milaren.android.BuildConfig;

/**
 * The app's logging front over android.util.Log: a message is written when its level is at or
 * above the master level, which is DEBUG in debug builds and WARN otherwise.
 */
public class Log {

	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int INFO = android.util.Log.INFO;

	/**
	 * Fixed per build; nothing here changes it.
	 */
	private static int masterLevel = BuildConfig.DEBUG ? android.util.Log.DEBUG : android.util.Log.WARN;

	public static int getMasterLevel() {
		return masterLevel;
	}

	public static boolean isLoggable(String tag, int level) {
		// The tag is not consulted. In a release build (WARN, 5) DEBUG (3) and INFO (4) are
		// dropped and WARN passes.
		return level >= masterLevel;
	}

	public static void d(String tag, String msg) {
		if (isLoggable(tag, DEBUG)) android.util.Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (isLoggable(tag, DEBUG)) android.util.Log.d(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		if (isLoggable(tag, INFO)) android.util.Log.i(tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (isLoggable(tag, INFO)) android.util.Log.i(tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		if (isLoggable(tag, android.util.Log.WARN)) android.util.Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (isLoggable(tag, android.util.Log.WARN)) android.util.Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		// Errors are written at any master level.
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
	}
}
