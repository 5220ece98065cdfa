/*
 * Starts OpenUDID syncing when the Unity player activity is created and stores the app's package
 * name and version name in static fields. The static getters return these fields, so they stay
 * null until onCreate has run. GetDeviceId waits on the sync that onCreate starts.
 */
package com.syratix.racingnext;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import org.OpenUDID.OpenUDID_manager;

public class MainActivity extends com.unity3d.player.UnityPlayerActivity {
    private static final String TAG = "racingnext";
    private static String PackageName;
    private static String PackageVersion;

    public static String GetDeviceId() {
        // Polls every 50 ms until the sync begun in onCreate reports done, blocking the calling
        // thread meanwhile; an interrupt is swallowed and the loop goes on.
        while(!OpenUDID_manager.isInitialized()) {
            Log.w(TAG, "OpenUDID not ready yet");
            try {
                Thread.sleep(50);   // sleep to give OpenUDID thread a chance to do the work
            } catch (InterruptedException ex) {

            }
        }

        String result = OpenUDID_manager.getOpenUDID();
        Log.d(TAG, "OpenUDID is " + result);
        return result;
    }

    public static String GetPackageName() {
        return PackageName;
    }

    public static String GetPackageVersion() {
        return PackageVersion;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getApplicationContext();
        OpenUDID_manager.sync(context);

        PackageName = context.getPackageName();
        Log.d(TAG, "PackageName = " + PackageName);
        try {
            // Flags 0 asks for no extra package details; if the lookup fails, PackageVersion keeps
            // its previous value, which is null on a first run.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(PackageName, 0);
            PackageVersion = packageInfo.versionName;
            Log.d(TAG, "PackageVersion = " + PackageVersion);
        }
        catch (PackageManager.NameNotFoundException e) {
        }
    }
}
