// Stand-in for Unity's player class (the host engine, which no registry serves): the only member
// the plug-in calls, logging each message it would hand to a GameObject.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
