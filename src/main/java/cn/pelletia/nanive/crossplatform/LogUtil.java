/*
 * Thin wrappers over Log.d and printStackTrace that do nothing unless the public LOG_ENABLE flag
 * is true; overloads without a tag use the fixed tag "Log".
 */
package cn.pelletia.nanive.crossplatform;

import android.util.Log;

public class LogUtil {

	private final static String TAG = "Log";

	public static boolean DEBUG = false;
	public static boolean LOG_ENABLE = false;
	public static boolean LOG_CATCH_ENABLE = false;

	public static void log(String msg) {
		log(TAG, msg);
	}

	public static void log(String tag, String msg) {
		if (!LOG_ENABLE) {
			return;
		}
		Log.d(tag, msg);
	}

	public static void log(String tag, String formatter, Object... params) {

		if (!LOG_ENABLE) {
			return;
		}
		// Formatting runs only after the flag check, so disabled logging skips the format work.
		Log.d(tag, String.format(formatter, params));
	}

	public static void log(String formatter, Object... params) {
		log(TAG, formatter, params);
	}

	public static void log(Throwable throwable) {

		if (!LOG_ENABLE) {
			return;
		}
		throwable.printStackTrace();
	}
}
