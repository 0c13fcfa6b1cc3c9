// Stand-in for the Unity engine's player class: Unity cannot run here. It holds the Activity that
// the game runs in and writes each message sent to a GameObject as one log line (tag "Unity").
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + ": " + message);
    }
}
