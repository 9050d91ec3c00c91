/*
 * Stand-in for the Unity engine's bridge, which can't be had here. It does not reach any game:
 * it writes each message to Android's log under the tag "UnityPlayer", so that a run shows every
 * answer that goes to the game.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
    }
}
