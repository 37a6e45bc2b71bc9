/*
 * Lets off-device code set the activity and inspect sent messages in order.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity host's UnityPlayer (Unity ships no Maven package): the game's current
 * activity, and UnitySendMessage, which here records each message (game object, method, message)
 * in sentMessages instead of passing it to the game's scripts.
 */
public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String[]> sentMessages = new CopyOnWriteArrayList<String[]>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        sentMessages.add(new String[] {gameObject, methodName, message});
    }
}
