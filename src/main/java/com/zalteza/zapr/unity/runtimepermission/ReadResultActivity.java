/*
 * Requests runtime permissions for Unity in a short-lived activity and reports which of them are
 * granted. onCreate reads the permission names and the Unity object name from the launching
 * intent, then askPermissions requests only the ungranted ones. If none remain, it replies at once
 * with all the names; otherwise onRequestPermissionsResult collects the granted ones. Either path
 * sends a "|"-joined list to the object's onPermissionsResponse method through sendMessageToUnity
 * and then finishes the activity.
 */
package com.zalteza.zapr.unity.runtimepermission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class ReadResultActivity extends Activity
{
    private final static String TAG = ReadResultActivity.class.getSimpleName ();
    private final int ARRAY_REQUEST_PERMISSION = 1333;

    /**
     * Filled from the launching intent; callbackHandlerName selects the Unity game object that
     * receives the reply.
     */
    String[] permissions;
    String callbackHandlerName;
    private ArrayList <String> permissionsToRequest;
    /**
     * Gathers only the names the user granted in the dialog; it is created in onCreate before any
     * result can arrive.
     */
    private ArrayList <String> acceptedPermissions;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        acceptedPermissions = new ArrayList<> ();
        this.permissions = getIntent().getStringArrayExtra ("permissions");
        this.callbackHandlerName = getIntent ().getStringExtra ("callbackHandlerName");

        // With no permissions extra, nothing is requested and no reply is sent.
        if (permissions != null)
            askPermissions (this.permissions);
    }

    public void askPermissions (String[] permissions)
    {
        try
        {
            // Below API 23, control falls through to the immediate reply with every name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
            }
            else
            {
                // Only ungranted permissions are requested, so when some are asked, already granted
                // ones don't appear in the reply.
                permissionsToRequest = findRuntimePermissions (permissions);
                if (permissionsToRequest.size () > 0)
                {
                    requestPermissions (
                            permissionsToRequest.toArray (new String [permissionsToRequest.size ()]),
                            ARRAY_REQUEST_PERMISSION);
                    // Returning keeps the activity alive until the system delivers the dialog
                    // result.
                    return;
                }
            }
            // Nothing is left to ask for, so every permission is granted: reply and finish at once.
            sendMessageToUnity ("onPermissionsResponse", TextUtils.join ("|", permissions));
            finish ();
        }
        catch (Exception e)
        {
            // On an exception, only a log line is written: no reply is sent and the activity is
            // not finished.
            Log.i (TAG, "askPermissions "+e);
        }
    }

    private ArrayList <String> findRuntimePermissions (String[] setPermissions)
    {
        ArrayList <String> permissionsToRequest = new ArrayList <> ();
        for (String perm : setPermissions)
        {
            if (! hasPermission (perm))
                permissionsToRequest.add (perm);
        }
        return permissionsToRequest;
    }

    public synchronized boolean hasPermission (String permission)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return checkSelfPermission (permission) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult (requestCode, permissions, grantResults);
        // Only this activity's own request code is handled; any other code sends no reply and
        // leaves the activity open.
        switch (requestCode)
        {
            case ARRAY_REQUEST_PERMISSION:
                // An empty result array skips the loop, so an empty string is sent.
                if (grantResults.length > 0)
                {
                    for (int i = 0; i < permissions.length; i += 1)
                    {
                        // Results align by index with permissions. For example, [CAMERA,
                        // RECORD_AUDIO] with [GRANTED, DENIED] yields the reply "CAMERA".
                        boolean isGranted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
                        if (isGranted)
                            acceptedPermissions.add (permissions[i]);
                        Log.i (TAG, "Permission: " + permissions[i] + ", isGranted: " + isGranted);
                    }
                }

                //Pass accepted permissions to unity
                sendMessageToUnity ("onPermissionsResponse", TextUtils.join ("|", acceptedPermissions));
                finish ();
                break;
        }
    }

    // ---------- Supporting functions

    /**
     * Pass message to Unity using UnityPlayer. It will be only received by game object
     * with name = callbackHandlerName
     * @param methodName name of the method to call on game object
     * @param message Optional param, pass null if not required
     */
    private void sendMessageToUnity (String methodName, String message)
    {
        // The Unity object and the method must both be named; otherwise the reply is dropped with
        // only a log line.
        if (TextUtils.isEmpty (callbackHandlerName) || TextUtils.isEmpty (methodName))
        {
            Log.i ("Unity", "callbackHandlerName is null");
            return;
        }

        try
        {
            // A null message is sent as an empty string, since UnitySendMessage takes a string.
            UnityPlayer.UnitySendMessage (callbackHandlerName, methodName, message == null ? "" : message);
        }
        catch (Exception e)
        {
            Log.e (TAG, "Error while passing callback to Unity using UnitySendMessage. Method: "+ methodName);
        }
    }
}
