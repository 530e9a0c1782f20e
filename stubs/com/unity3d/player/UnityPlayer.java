// Stand-in for the Unity engine's player, which these machines lack and no registry serves. It
// holds only the two members the plug-in calls; Unity brings the real class, so the jar leaves
// this one out.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    /** The activity the game runs in; the host sets it. */
    public static Activity currentActivity;

    /** Delivers nothing: logs what the game object would receive. */
    public static void UnitySendMessage (String gameObject, String methodName, String message)
    {
        Log.i ("UnityPlayer", gameObject + "." + methodName + ": " + message);
    }
}
