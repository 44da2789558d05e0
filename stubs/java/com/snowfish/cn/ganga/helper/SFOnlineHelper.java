package com.snowfish.cn.ganga.helper;

import android.app.Activity;

/** Stand-in for the Snowfish channel SDK: the life-cycle calls the game makes, doing nothing. */
public class SFOnlineHelper {

    public static void onCreate(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onRestart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }
}
