/*
 * Stand-in for the Unity engine's player (stubs/): no engine runs here. It keeps the running
 * activity and writes each message meant for the game's scripts to the log under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Logs "object<TAB>method<TAB>message" under the tag "Unity". */
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "\t" + method + "\t" + message);
    }
}
