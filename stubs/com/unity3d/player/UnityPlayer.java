// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (Unity's classes.jar is not on
// Maven): only what the SDK calls. Each message is printed as one line and kept for a test to read.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, as "gameObject.method: arg". */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        String line = gameObject + "." + method + ": " + arg;
        System.out.println("[Unity] " + line);
        messages.add(line);
    }
}
