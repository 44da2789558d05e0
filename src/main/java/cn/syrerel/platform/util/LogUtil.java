/*
 * Debug logging that writes Log.d messages or prints stack traces only while LOG_ENABLE is true.
 */
package cn.syrerel.platform.util;

import android.util.Log;

public class LogUtil
{
    public static final String TAG = "Log";

    /**
     * Off by default; a public mutable flag, so callers can switch logging at runtime.
     */
    public static boolean LOG_ENABLE = false;


    public static void log(String msg)
    {
        log(TAG, msg);
    }


    public static void log(String tag, String format, Object... args)
    {
        if (LOG_ENABLE) {
            Log.d(tag, String.format(format, args));
        }
    }


    public static void log(String tag, String msg)
    {
        if (LOG_ENABLE) {
            Log.d(tag, msg);
        }
    }


    public static void log(Throwable e)
    {
        if (LOG_ENABLE) {
            e.printStackTrace();
        }
    }
}
