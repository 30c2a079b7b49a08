// Stand-in for the Unity engine's UnityPlayer. Unity is not rebuilt here: a message sent to the
// game is logged under the tag "Unity", naming the GameObject, the method and the message.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
