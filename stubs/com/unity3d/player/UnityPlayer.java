// Stand-in for Unity's com.unity3d.player.UnityPlayer, which the Unity host brings at run time.
// It holds only what the plug-in calls: the activity it starts its requests from, and
// UnitySendMessage, which prints each message and keeps it in arrival order.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Each message as { gameObject, methodName, message }, in arrival order.
     */
    public static final List<String[]> messages = new ArrayList<>();

    /**
     * Logs and keeps; Unity sends to game objects.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + methodName + ", " + message + ")");
        messages.add(new String[] { gameObject, methodName, message });
    }
}
