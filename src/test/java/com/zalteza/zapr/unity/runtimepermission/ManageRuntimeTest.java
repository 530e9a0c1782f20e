/*
 * Checks ManageRuntime under Robolectric. Each test starts from a fresh Activity placed in
 * UnityPlayer.currentActivity and grants permissions through the shadow application. It then calls
 * one ManageRuntime method and reads back what the shadow activity was asked to request or start.
 * The acknowledgement tests follow the Intent that askPermissionsWithAcknowledgement starts, build
 * ReadResultActivity from it and feed it a permission result. They then read the message that
 * UnityPlayer.UnitySendMessage logs under the tag "UnityPlayer".
 */
package com.zalteza.zapr.unity.runtimepermission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith (RobolectricTestRunner.class)
public class ManageRuntimeTest
{
    // No test grants READ_CONTACTS, so it always counts as ungranted. CAMERA and RECORD_AUDIO are
    // granted only where a test says so.
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    private static final String READ_CONTACTS = "android.permission.READ_CONTACTS";

    private Application application;
    private Activity gameActivity;
    private ManageRuntime manageRuntime;

    @Before
    public void startGame ()
    {
        application = RuntimeEnvironment.getApplication ();
        gameActivity = Robolectric.buildActivity (Activity.class).setup ().get ();
        // The tests expect every request ManageRuntime makes to land on this activity, so it must
        // be set before any ManageRuntime call.
        UnityPlayer.currentActivity = gameActivity;
        manageRuntime = new ManageRuntime ();
    }

    @Test
    public void hasPermissionTellsGrantedFromNotGranted ()
    {
        shadowOf (application).grantPermissions (CAMERA);
        assertTrue (manageRuntime.hasPermission (CAMERA));
        // Only CAMERA was granted, so the same call must answer false for RECORD_AUDIO.
        assertFalse (manageRuntime.hasPermission (RECORD_AUDIO));
    }

    @Test
    public void askPermissionsAsksForTheUngrantedOnesInOrderOrForNothing ()
    {
        shadowOf (application).grantPermissions (CAMERA);
        manageRuntime.askPermissions (new String[] {CAMERA});
        // When every name is already granted, no request reaches Android, so the new activity
        // still has no last request.
        assertNull (shadowOf (gameActivity).getLastRequestedPermission ());

        // CAMERA is granted, so from RECORD_AUDIO, CAMERA, READ_CONTACTS the request must hold
        // RECORD_AUDIO then READ_CONTACTS, keeping the input order, under request code 1333.
        manageRuntime.askPermissions (new String[] {RECORD_AUDIO, CAMERA, READ_CONTACTS});
        PermissionsRequest request = shadowOf (gameActivity).getLastRequestedPermission ();
        assertEquals (1333, request.requestCode);
        assertArrayEquals (new String[] {RECORD_AUDIO, READ_CONTACTS}, request.requestedPermissions);
    }

    @Test
    public void askPermissionAsksOnlyWhenNotGranted ()
    {
        shadowOf (application).grantPermissions (CAMERA);
        manageRuntime.askPermission (CAMERA);
        assertNull (shadowOf (gameActivity).getLastRequestedPermission ());

        manageRuntime.askPermission (RECORD_AUDIO);
        PermissionsRequest request = shadowOf (gameActivity).getLastRequestedPermission ();
        assertEquals (1333, request.requestCode);
        assertArrayEquals (new String[] {RECORD_AUDIO}, request.requestedPermissions);
    }

    @Test
    public void acknowledgementReportsTheAllowedPermissionsToTheGame ()
    {
        // Nothing is granted here, so ReadResultActivity must itself ask for both names.
        ReadResultActivity activity = openReadResultActivity ("PermissionHandler");
        PermissionsRequest request = shadowOf (activity).getLastRequestedPermission ();
        assertEquals (1333, request.requestCode);
        assertArrayEquals (new String[] {CAMERA, RECORD_AUDIO}, request.requestedPermissions);

        // The answers line up by index with the names: CAMERA is allowed and RECORD_AUDIO is
        // denied. The reply to the handler object's onPermissionsResponse must therefore name
        // CAMERA alone.
        activity.onRequestPermissionsResult (1333, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals ("PermissionHandler.onPermissionsResponse: " + CAMERA, onlyLog ("UnityPlayer"));
        assertTrue (activity.isFinishing ());
    }

    @Test
    public void acknowledgementWithAllGrantedRepliesWithoutAsking ()
    {
        // Both names are granted before the call, so ReadResultActivity replies at once and shows
        // no dialog.
        shadowOf (application).grantPermissions (CAMERA, RECORD_AUDIO);
        ReadResultActivity activity = openReadResultActivity ("PermissionHandler");
        assertNull (shadowOf (activity).getLastRequestedPermission ());
        // Allowed names are joined with "|" in request order.
        assertEquals ("PermissionHandler.onPermissionsResponse: " + CAMERA + "|" + RECORD_AUDIO, onlyLog ("UnityPlayer"));
        assertTrue (activity.isFinishing ());
    }

    @Test
    public void acknowledgementWithoutHandlerNameSendsNothing ()
    {
        // An empty handler name must count as missing. Nothing then goes to UnitySendMessage, and
        // a single line is logged under the tag "Unity" instead.
        ReadResultActivity activity = openReadResultActivity ("");
        activity.onRequestPermissionsResult (1333, new String[] {CAMERA, RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue (ShadowLog.getLogsForTag ("UnityPlayer").isEmpty ());
        assertEquals ("callbackHandlerName is null", onlyLog ("Unity"));
        assertTrue (activity.isFinishing ());
    }

    /** Opens the activity that askPermissionsWithAcknowledgement started, as Android would. */
    private ReadResultActivity openReadResultActivity (String callbackHandlerName)
    {
        manageRuntime.askPermissionsWithAcknowledgement (new String[] {CAMERA, RECORD_AUDIO}, callbackHandlerName);
        // The game activity was asked to start this Intent. Resolving it against the package
        // manager checks that the declared activity behind it is ReadResultActivity.
        Intent started = shadowOf (gameActivity).getNextStartedActivity ();
        ResolveInfo resolved = application.getPackageManager ().resolveActivity (started, 0);
        assertEquals (ReadResultActivity.class.getName (), resolved.activityInfo.name);
        // The activity is built from the started Intent so it sees the same extras it would get
        // when Android launches it.
        return Robolectric.buildActivity (ReadResultActivity.class, started).setup ().get ();
    }

    private static String onlyLog (String tag)
    {
        // Exactly one entry is required under the tag, so a missing or repeated message fails the
        // test.
        List <ShadowLog.LogItem> logs = ShadowLog.getLogsForTag (tag);
        assertEquals (1, logs.size ());
        return logs.get (0).msg;
    }
}
