/*
 * Drives ManageRuntime from the system properties permissions, granted and callbackHandlerName,
 * both comma-separated, and prints each step to standard output. It prints hasPermission for every
 * listed name, then calls askPermission on the first, askPermissions on all and
 * askPermissionsWithAcknowledgement, printing what each asked for. Finally it answers the dialog
 * and prints the grants again.
 */
package com.zalteza.zapr.unity.runtimepermission;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

/**
 * Plays the Unity game's part, with Robolectric as Android: sets the game's activity, creates
 * ManageRuntime, calls its methods and answers the permission dialog as a person would. Its name
 * keeps it out of the plain test run; the README gives the command that starts it.
 */
@RunWith (RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run ()
    {
        // Routes Android log output, including the UnitySendMessage lines, to the console next to
        // the printed steps.
        ShadowLog.stream = System.out;
        String[] permissions = System.getProperty ("permissions", "").split (",");
        // Names must match the requested ones exactly, since contains does no trimming.
        List <String> granted = Arrays.asList (System.getProperty ("granted", "").split (","));
        String callbackHandlerName = System.getProperty ("callbackHandlerName", "");

        Activity gameActivity = Robolectric.buildActivity (Activity.class).setup ().get ();
        UnityPlayer.currentActivity = gameActivity;
        ManageRuntime manageRuntime = new ManageRuntime ();
        printGrants (manageRuntime, permissions);

        // This is kept so printAsked can tell a new request from the one already there, by object
        // identity.
        PermissionsRequest before = shadowOf (gameActivity).getLastRequestedPermission ();
        manageRuntime.askPermission (permissions[0]);
        // Reassigned so that askPermissions is compared with whatever askPermission left behind,
        // not with the starting state.
        before = printAsked ("askPermission", gameActivity, before);
        manageRuntime.askPermissions (permissions);
        printAsked ("askPermissions", gameActivity, before);

        manageRuntime.askPermissionsWithAcknowledgement (permissions, callbackHandlerName);
        ReadResultActivity dialog = Robolectric.buildActivity (ReadResultActivity.class,
                shadowOf (gameActivity).getNextStartedActivity ()).setup ().get ();
        // The dialog activity is new, so null stands for no earlier request; a null return means
        // it asked nothing and no answers are given.
        PermissionsRequest request = printAsked ("askPermissionsWithAcknowledgement", dialog, null);
        if (request != null)
        {
            int[] answers = new int [request.requestedPermissions.length];
            for (int i = 0; i < answers.length; i += 1)
            {
                String permission = request.requestedPermissions[i];
                boolean allow = granted.contains (permission);
                if (allow)
                    shadowOf (RuntimeEnvironment.getApplication ()).grantPermissions (permission);
                answers[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                System.out.println ("answer " + permission + ": " + (allow ? "Allow" : "Deny"));
            }
            // The request code and names go back unchanged, with the answers aligned to them by
            // index.
            dialog.onRequestPermissionsResult (request.requestCode, request.requestedPermissions, answers);
        }
        printGrants (manageRuntime, permissions);
    }

    private static void printGrants (ManageRuntime manageRuntime, String[] permissions)
    {
        for (String permission : permissions)
            System.out.println ("hasPermission " + permission + ": " + manageRuntime.hasPermission (permission));
    }

    /** Prints what Android was asked for since {@code before}, and returns the newest request. */
    private static PermissionsRequest printAsked (String call, Activity activity, PermissionsRequest before)
    {
        PermissionsRequest last = shadowOf (activity).getLastRequestedPermission ();
        // The same object as before means no new request was made since then.
        System.out.println (call + " asked Android for: " + (last == before ? "nothing"
                : Arrays.toString (last.requestedPermissions) + ", request code " + last.requestCode));
        return last;
    }
}
