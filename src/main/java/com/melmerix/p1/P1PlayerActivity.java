/*
 * Unity player activity that begins OpenUDID syncing on creation and saves the package name and
 * version name in static fields for later lookup. Static getters return these saved values, or the
 * OpenUDID, to code that has no reference to this activity. The getters yield null until onCreate
 * has run, and GetDeviceId waits on the sync begun there.
 */
package com.melmerix.p1;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import org.OpenUDID.OpenUDID_manager;

public class P1PlayerActivity extends UnityPlayerActivity {

    private static final String TAG = "P1Java";
    private static String PackageName;
    private static String PackageVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Context context = getApplicationContext();

        // initiate OpenUDID
        OpenUDID_manager.sync(context);

        // get package info
        PackageName = context.getPackageName();
        Log.d(TAG, "PackageName = " + PackageName);

        PackageInfo packageInfo;
        try {
            // Passing 0 as flags requests no extra package details; versionName is part of the
            // basic result.
            packageInfo = getPackageManager().getPackageInfo(PackageName, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            // When the package cannot be found, the version is never set here, so
            // GetPackageVersion returns null or a value left by an earlier instance.
            return;
        }

        PackageVersion = packageInfo.versionName;
        Log.d(TAG, "PackageVersion = " + PackageVersion);
    }

    // get package name
    static public String GetPackageName(){
        return PackageName;
    }

    // get package version
    static public String GetPackageVersion(){
        return PackageVersion;
    }

    // get device id, waiting until OpenUDID is initialized
    static public String GetDeviceId(){
        String openUDID;
        // Loops on the caller's thread, sleeping 50 ms per pass, until OpenUDID reports that the
        // sync started in onCreate has finished.
        while(!OpenUDID_manager.isInitialized()){
            Log.w(TAG, "OpenUDID not ready yet");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        openUDID = OpenUDID_manager.getOpenUDID();
        Log.d(TAG, "OpenUDID is " + openUDID);
        return openUDID;
    }
}
