/*
 * Lets Unity code check and request Android runtime permissions through the Unity player's current
 * activity. askPermissions and askPermission pass the names through findRuntimePermissions, which
 * uses hasPermission to keep only those not yet granted, and request just those; no result comes
 * back to this class. askPermissionsWithAcknowledgement instead passes the names and a Unity
 * object name to ReadResultActivity, which makes the request and reports the outcome to Unity.
 * Below API 23, every permission counts as granted.
 */
package com.zalteza.zapr.unity.runtimepermission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class ManageRuntime 
{
    private final static String TAG = ManageRuntime.class.getSimpleName ();
    /**
     * The system delivers the result to the activity's onRequestPermissionsResult, not to this
     * class; ReadResultActivity uses the same value.
     */
    private final int ARRAY_REQUEST_PERMISSION = 1333;
    private ArrayList <String> permissionsToRequest;
    private Activity mActivity;

    private String callbackHandlerName;

    public ManageRuntime ()
    {
        // The activity is read once here, so create the instance after Unity has set its current
        // activity; later changes to it are not seen.
        mActivity = UnityPlayer.currentActivity;
    }

    public void askPermissions (String[] permissions)
    {
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
            }
            else
            {
                // Holds the most recent request list; each call replaces it.
                permissionsToRequest = findRuntimePermissions (permissions);
                // An empty list means every name is already granted, so no dialog is shown. For
                // example, with CAMERA granted, asking for CAMERA and RECORD_AUDIO requests only
                // RECORD_AUDIO.
                if (permissionsToRequest.size () > 0)
                {
                    mActivity.requestPermissions (
                            permissionsToRequest.toArray (new String [permissionsToRequest.size ()]),
                            ARRAY_REQUEST_PERMISSION);
                }
            }
        }
        catch (Exception e)
        {
            // Failures are only logged; the caller gets no sign that nothing was requested.
            Log.i (TAG, "askPermissions "+e);
        }
    }

    public void askPermissionsWithAcknowledgement (String[] permissions, String callbackHandlerName)
    {
        try
        {
            Intent intent = new Intent (mActivity, ReadResultActivity.class);
            // ReadResultActivity reads these extras back under the same two keys.
            intent.putExtra ("permissions",permissions);
            intent.putExtra ("callbackHandlerName", callbackHandlerName);
            mActivity.startActivity (intent);
        }
        catch (Exception e)
        {
            Log.i (TAG, "askPermissions " + e);
        }
    }

    public void askPermission(String permission)
    {
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
            }
            else
            {
                // Same filtering as askPermissions, applied to a one-element array.
                permissionsToRequest = findRuntimePermissions (new String[]{permission});
                if (permissionsToRequest.size () > 0)
                {
                    mActivity.requestPermissions (
                            permissionsToRequest.toArray (new String[permissionsToRequest.size ()]),
                            ARRAY_REQUEST_PERMISSION);
                }
            }
        }
        catch (Exception e)
        {
            Log.i (TAG, "askPermissions "+e);
        }
    }

    public synchronized boolean hasPermission (String permission)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return mActivity.checkSelfPermission (permission) == PackageManager.PERMISSION_GRANTED;
        }
        // Below API 23, permissions are granted at install, so this reports true.
        return true;
    }

    /**
     * Keeps the input order and any duplicates; the result is empty when all are granted.
     */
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
}
