package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's message bridge: the game's scripts are not here, so a message
 * to them is logged under the tag "Unity" for a run to show.
 */
public class UnityPlayer {

    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
