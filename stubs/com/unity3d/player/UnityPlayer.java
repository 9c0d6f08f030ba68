// Stand-in for Unity's UnityPlayer (the host engine, not served): the Activity Unity runs in, and
// the message channel to Unity's game objects, printed so that a run can be read.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
