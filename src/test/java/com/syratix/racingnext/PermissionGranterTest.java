/*
 * Drives PermissionGranter.grantPermission on a running MainActivity and compares the last message
 * logged under UnityPlayer.TAG with the text built by callback. Permission index 0, which these
 * tests pair with the write permission, is tried three ways: already held, granted by the user and
 * denied by the user. Index 7 is tried as an index the granter does not know. When the permission
 * is not held, requestAndAnswer plays the system's dialog. It takes the started request intent and
 * feeds back a result that names the permission and the chosen answer.
 */
package com.syratix.racingnext;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionGranterTest {

    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Builds the log text as gameObject.method(message), the way UnityPlayer.UnitySendMessage
     * writes it. For example, callback(7, false) gives
     * AndroidPermissionGranter.CallbackFromJava([{"PermissionInt" : 7, "Granted" : false}]).
     */
    private static String callback(int permissionInt, boolean granted) {
        return "AndroidPermissionGranter.CallbackFromJava([{\"PermissionInt\" : " + permissionInt + ", \"Granted\" : " + granted + "}])";
    }

    /**
     * Takes the newest entry only, so earlier messages logged during the activity's setup do not
     * affect the comparison. It throws if nothing was logged under the tag.
     */
    private static String lastUnityMessage() {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        return items.get(items.size() - 1).msg;
    }

    /** Asks for the permission and answers the host's permission dialog as the user would. */
    private void requestAndAnswer(int answer) {
        PermissionGranter.grantPermission(activity, 0);
        // Idling the main looper lets the permission request start before the started-for-result
        // intent is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {WRITE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {answer});
        // The result comes back with RESULT_OK even for a denial. The answer itself travels in the
        // results array, paired by position with the names array.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        // The second idle runs the result handling, so the callback is logged before the test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedWhenAlreadyHeld() {
        // Granting in the shadow application makes the permission count as held. No dialog is
        // expected, and the callback is logged at once.
        shadowOf(activity.getApplication()).grantPermissions(WRITE);
        PermissionGranter.grantPermission(activity, 0);
        assertEquals(callback(0, true), lastUnityMessage());
    }

    @Test
    public void grantedWhenTheUserGrants() {
        requestAndAnswer(PackageManager.PERMISSION_GRANTED);
        assertEquals(callback(0, true), lastUnityMessage());
    }

    @Test
    public void deniedWhenTheUserDenies() {
        requestAndAnswer(PackageManager.PERMISSION_DENIED);
        assertEquals(callback(0, false), lastUnityMessage());
    }

    @Test
    public void deniedForAnUnknownPermission() {
        // Index 7 is expected to come back unchanged in the callback, marked as not granted,
        // without any dialog being answered.
        PermissionGranter.grantPermission(activity, 7);
        assertEquals(callback(7, false), lastUnityMessage());
    }
}
