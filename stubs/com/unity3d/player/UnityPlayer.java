// Stand-in for the Unity engine's player: a message sent to the engine is written to Android's log
// under the tag "Unity", so that a run shows what the game would have received.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs. Unity itself calls the method on the named GameObject.
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
