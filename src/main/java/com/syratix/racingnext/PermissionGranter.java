/*
 * Asks the Android runtime for a permission chosen by an integer code and reports the outcome to a
 * Unity object through UnitySendMessage. grantPermission maps the code to a permission name. It
 * answers at once if the device is below API 23, the permission is already held, or the code is
 * unknown. Otherwise it adds a view-less PermissionFragment, which issues the request in onStart,
 * sends the user's answer from onRequestPermissionsResult and then removes itself.
 */
package com.syratix.racingnext;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class PermissionGranter {

    private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "AndroidPermissionGranter";
    private static final String UNITY_CALLBACK_METHOD_NAME = "CallbackFromJava";
    /**
     * Message sent to Unity; code 0 granted becomes [{"PermissionInt" : 0, "Granted" : true}],
     * with Granted left unquoted so it reads as a JSON boolean.
     */
    private static final String UNITY_CALLBACK_METHOD_FORMAT = "[{\"PermissionInt\" : %d, \"Granted\" : %s}]";

    /**
     * Only code 0 has a name; any other value is logged and thrown, and grantPermission turns that
     * into a false reply.
     */
    public static String getPermissionStringFromEnumInt(final int permissionEnum) throws Exception {
        switch (permissionEnum) {
            case 0: return "android.permission.WRITE_EXTERNAL_STORAGE";
        }
        final String errorMessage = String.format("Error. Unknown permissionEnum %d", permissionEnum);
        Log.e("PermissionGranter", errorMessage);
        throw new Exception(errorMessage);
    }

    public static void grantPermission(final Activity activity, final int permissionRequestCode) {
        Log.i("PermissionGranter", "grantPermission " + permissionRequestCode);

        // Before API 23 permissions are granted at install time, so the reply is true without any
        // check or mapping of the code.
        if (Build.VERSION.SDK_INT < 23) {
            Log.i("PermissionGranter", "Build.VERSION.SDK_INT < 23 (" + Build.VERSION.SDK_INT + ")");
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, String.format(UNITY_CALLBACK_METHOD_FORMAT, permissionRequestCode, "true"));
            return;
        }
        try {
            final String permissionFromEnumInt = getPermissionStringFromEnumInt(permissionRequestCode);
            if (activity.checkCallingOrSelfPermission(permissionFromEnumInt) == PackageManager.PERMISSION_GRANTED) {
                Log.i("PermissionGranter", "already granted");
                UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, String.format(UNITY_CALLBACK_METHOD_FORMAT, permissionRequestCode, "true"));
                return;
            }
            final FragmentManager fragmentManager = activity.getFragmentManager();  // returns the FragmentManager for interacting with fragments associated with this activity

            // A fragment with no view, used only to issue the request and receive its result.
            final PermissionFragment fragment = new PermissionFragment();
            fragment.permissionFromEnumInt = permissionFromEnumInt;
            fragment.permissionRequestCode = permissionRequestCode;
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Container id 0 adds the fragment without placing it in any view; commit runs later,
            // so the request goes out only when the fragment reaches onStart.
            transaction.add(0, fragment);
            transaction.commit();
        } catch (Exception ex) {
            // Any failure here, such as an unknown code or a fragment error, still sends Unity a
            // false reply so the caller gets an answer.
            Log.w("[PermissionGranter]", String.format("Unable to request permission: %s", ex.getMessage()));
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, String.format(UNITY_CALLBACK_METHOD_FORMAT, permissionRequestCode, "false"));
        }
    }

    /**
     * The host recreates fragments from their class, so the fragment must be a public static class;
     * the request waits for onStart so the fragment is attached.
     */
    public static class PermissionFragment extends Fragment {
        /**
         * Set directly by grantPermission before the fragment is committed; the request code also
         * serves as the Android request code, e.g. 0 for external-storage writing.
         */
        private String permissionFromEnumInt;
        private int permissionRequestCode;

        @Override
        public void onStart() {
            super.onStart();
            Log.i("PermissionGranter", "fragment start");
            final String[] permissionsArray = new String[] {permissionFromEnumInt};
            Log.i("PermissionGranter", "fragment start " + permissionsArray[0]);
            requestPermissions(permissionsArray, permissionRequestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
            Log.i("PermissionGranter", "onRequestPermissionsResult");
            // Results for any other request code are ignored and the fragment is left in place.
            if (requestCode == permissionRequestCode) {
                // An empty results array, which Android gives when the request is cancelled,
                // counts as a denial, as does a first result that is not granted.
                if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.i("PermissionGranter", "OK");
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, String.format(UNITY_CALLBACK_METHOD_FORMAT, permissionRequestCode, "true"));
                }
                else {
                    Log.i("PermissionGranter", "Denied");
                    UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, String.format(UNITY_CALLBACK_METHOD_FORMAT, permissionRequestCode, "false"));
                }

                // remove ourself from the fragmentManager once the request has been answered
                final FragmentTransaction removeTransaction = getFragmentManager().beginTransaction();
                removeTransaction.remove(this);
                removeTransaction.commit();
            }
        }
    }
}
