// Stand-in for Unity's UnityPlayer: Unity, the engine that loads this plugin, is not rebuilt here.
// It holds only the members that the plugin uses; UnitySendMessage logs what Unity would be sent.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** Set by Unity to the activity that runs the game. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
