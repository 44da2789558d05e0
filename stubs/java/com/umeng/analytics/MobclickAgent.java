package com.umeng.analytics;

import android.content.Context;

/** Stand-in for the Umeng analytics SDK: the called members only, counting nothing. */
public class MobclickAgent {

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }
}
