/*
 * Builds a flat JSONObject describing the device, its network, the app and settings held by
 * AppTracker, and supplies the screen-size helpers used for the reported width and height.
 * appDeviceParamaters fills the object in separate try blocks, so a failure in one group only
 * loses that group's keys; many of these blocks drop their exceptions silently. The reported size
 * comes from getCommonWidthHeight, which trims the larger navigation bar height on large screens,
 * and is then swapped depending on AppTracker.getAdOrientation. The class also holds a standalone
 * two-key XOR decoder and an installed-package check.
 */
package com.zalvebex.lb.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zalvebex.lb.advert.AppJSInterface;
import com.zalvebex.lb.nativead.ATNativeAdOptions;
import com.zalvebex.lb.track.AppTracker;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class AppDeviceParamaters {

    /**
     * Returns the object with whichever keys succeeded. The screen-size lookup and the permission
     * check sit outside any try block, so only those can throw out of this method.
     */
    public static JSONObject appDeviceParamaters(Context context) {

        JSONObject deviceParameters = new JSONObject();

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(ATNativeAdOptions.unscramble(""));

        String deviceid = "";
        int width = 0;
        int height = 0;
        String operator = "";
        String operatorname = "";
        String appname = "";
        int appversioncode = 0;
        String connection = "";
        String limitadtracking = "";

        // Worked example for the swap: with a 1080x1920 screen and portrait orientation the second
        // test holds, so width becomes 1920 and height 1080. With landscape and the same screen
        // neither test holds, and the else branch keeps width 1080 and height 1920.
        int[] widthHeight = getCommonWidthHeight(context);
        if ((AppTracker.getAdOrientation() == Configuration.ORIENTATION_LANDSCAPE
                && widthHeight[0] > widthHeight[1])
                || (AppTracker.getAdOrientation() == Configuration.ORIENTATION_PORTRAIT
                && widthHeight[0] < widthHeight[1]))
        {
            width = widthHeight[1];
            height = widthHeight[0];
        } else
        {
            width = widthHeight[0];
            height = widthHeight[1];
        }

        try
        {
            try
            {
                deviceid = "";
                limitadtracking = "";

                // Both the class and its static method are found by reflection, so the build needs
                // no compile-time dependency on them. If either is absent, the exception lands in
                // the catch below, which falls back to a Settings.Secure value.
                int playServicesStatus = (int) Class.forName(AppJSInterface.decodeString(""))
                        .getDeclaredMethod(ATNativeAdOptions.unscramble(""), Context.class).invoke(null, context);
                // 0 means Google Play services are available
                if(playServicesStatus != 0)
                {
                    deviceid = Settings.Secure.getString(context.getContentResolver(), ATNativeAdOptions.unscramble(""));
                }else
                {
                    // A second reflective static call returns an info object. Its two no-argument
                    // methods are looked up on that object's runtime class and invoked on it.
                    Object adIdInfo = Class.forName(AppJSInterface.decodeString(""))
                            .getDeclaredMethod(ATNativeAdOptions.unscramble(""), Context.class).invoke(null, context);

                    Method getAdvertisingId = adIdInfo.getClass().getMethod(AppJSInterface.decodeString(""));
                    Method isLimitAdTrackingEnabled = adIdInfo.getClass().getMethod(ATNativeAdOptions.unscramble(""));

                    deviceid = (String) getAdvertisingId.invoke(adIdInfo);
                    // The Boolean cast unboxes the result, so a null return throws and is handled
                    // by the catch like any other reflection failure.
                    boolean isLimitAdTracking = (Boolean) isLimitAdTrackingEnabled.invoke(adIdInfo);
                    // limitadtracking holds a fixed marker only when the flag is true and stays
                    // empty otherwise.
                    limitadtracking = (isLimitAdTracking) ? AppJSInterface.decodeString("") : "";
                }
            } catch (Exception e)
            {
                deviceid = Settings.Secure.getString(context.getContentResolver(), ATNativeAdOptions.unscramble(""));
                AppLog.e("", AppJSInterface.decodeString("") + e.getMessage());
                AppLog.printStackTrace("", e);
            } finally
            {
                // The finally block runs after the success path and after the catch alike.
                // Whenever deviceid is still null or empty, one more Settings.Secure lookup is
                // tried.
                if (deviceid == null || deviceid.isEmpty() || deviceid.length() == 0) {
                    deviceid = Settings.Secure.getString(context.getContentResolver(), AppJSInterface.decodeString(""));
                }
            }

            // These puts share the outer try, so a failure here skips the rest of this group but
            // keeps any keys already written.
            deviceParameters.put(ATNativeAdOptions.unscramble(""), deviceid);
            deviceParameters.put(AppJSInterface.decodeString(""), Build.VERSION.RELEASE);
            deviceParameters.put(ATNativeAdOptions.unscramble(""),
                    AppJSInterface.decodeString(""));

            // getLocalIpAddress can return null. JSONObject.put with a null value removes the key,
            // so the key is then absent rather than null.
            deviceParameters.put(ATNativeAdOptions.unscramble(""), getLocalIpAddress());
            // This is the default zone's offset in milliseconds at the current instant, so
            // daylight saving is included; for example, a zone two hours ahead of UTC gives
            // "7200000".
            deviceParameters.put(AppJSInterface.decodeString(""), "" + TimeZone.getDefault().getOffset
                    (new Date().getTime()));
            // Seconds since the epoch, narrowed to int and then turned into a string.
            deviceParameters.put(ATNativeAdOptions.unscramble(""),
                    "" + (int) (System.currentTimeMillis() / 1000L));
            deviceParameters.put(AppJSInterface.decodeString(""), "" + width);
            deviceParameters.put(ATNativeAdOptions.unscramble(""), "" + height);

        } catch (Exception e)
        {
            AppLog.e("", AppJSInterface.decodeString("") + e.getMessage());
            AppLog.printStackTrace("", e);
        }

        try {
            AppLog.d("", ATNativeAdOptions.unscramble(""));

            // A null TelephonyManager throws on this first call, and the catch then drops all
            // three operator keys.
            operator = tm.getNetworkCountryIso();
            deviceParameters.put(AppJSInterface.decodeString(""), operator);

            operatorname = tm.getNetworkOperator();
            deviceParameters.put(ATNativeAdOptions.unscramble(""), operatorname);

            operatorname = tm.getNetworkOperatorName();
            deviceParameters.put(AppJSInterface.decodeString(""), operatorname);

        } catch (Exception e) {
            AppLog.e("", ATNativeAdOptions.unscramble("") + e.getMessage());
            AppLog.printStackTrace("", e);
        }

        try {
            // These two keys are always written with empty values.
            deviceParameters.put(AppJSInterface.decodeString(""), "");
            deviceParameters.put(ATNativeAdOptions.unscramble(""), "");

        } catch (Exception e) {
            AppLog.e("", AppJSInterface.decodeString("") + e.getMessage());
        }

        try {
            deviceParameters.put(ATNativeAdOptions.unscramble(""), Build.MANUFACTURER);
            deviceParameters.put(AppJSInterface.decodeString(""), Build.MODEL);

        } catch (Exception e) {
            AppLog.e("", ATNativeAdOptions.unscramble("") + e.getMessage());
        }

        // Without this permission the connection key is never written and networkType stays empty,
        // though networkType is still added further down.
        boolean permissionGranted = (context.checkCallingOrSelfPermission(AppJSInterface.decodeString("")) == PackageManager.PERMISSION_GRANTED);

        String networkType = "";
        if (permissionGranted)
        {
            try {

                ConnectivityManager conMgr = (ConnectivityManager) context
                        .getSystemService(ATNativeAdOptions.unscramble(""));
                NetworkInfo mobile = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                NetworkInfo wifi = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                NetworkInfo.State mobileState = mobile != null ? mobile.getState() : null;
                NetworkInfo.State wifiState = wifi != null ? wifi.getState() : null;

                // Wi-Fi is checked first. When Wi-Fi and mobile are both connected, connection
                // gets the Wi-Fi marker and networkType is left empty. When neither is connected,
                // connection stays empty.
                if (wifiState == NetworkInfo.State.CONNECTED
                        || wifiState == NetworkInfo.State.CONNECTING) {
                    connection = AppJSInterface.decodeString("");
                } else if (mobileState == NetworkInfo.State.CONNECTED
                        || mobileState == NetworkInfo.State.CONNECTING) {
                    connection = ATNativeAdOptions.unscramble("");
                    // mobile is non-null here because a null mobile gives a null state and cannot
                    // pass the test above.
                    networkType = getNetworkType(mobile);
                }

                deviceParameters.put(AppJSInterface.decodeString(""), connection);
            } catch (Exception e)
            {
                AppLog.e("", ATNativeAdOptions.unscramble("") + e.getMessage());
            }
        }

        try {
            // A failing package lookup is swallowed, so both version keys are lost together. A
            // null versionName only removes its own key.
            appname = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
            deviceParameters.put(AppJSInterface.decodeString(""), appname);

            appversioncode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
            deviceParameters.put(ATNativeAdOptions.unscramble(""), appversioncode);
        } catch (Exception e) {
        }

        try {
            // Reads a stored string from a private preferences file, defaulting to empty when it
            // is not set.
            SharedPreferences prefs = context.getSharedPreferences(AppJSInterface.decodeString(""), 0);
            String referrer = prefs.getString(AppJSInterface.decodeString(""), "");
            deviceParameters.put(ATNativeAdOptions.unscramble(""), referrer);
        } catch (Exception e)
        {

        }

        try {

            deviceParameters.put(ATNativeAdOptions.unscramble(""), context.getPackageName());

        } catch (Exception e)
        {

        }

        try {

            deviceParameters.put(AppJSInterface.decodeString(""), Locale.getDefault().toString());

        } catch (Exception e)
        {
        }

        try {

            deviceParameters.put(ATNativeAdOptions.unscramble(""), limitadtracking);

        } catch (JSONException e) {
        }

        try {

            deviceParameters.put(AppJSInterface.decodeString(""), networkType);

        } catch (JSONException e) {
        }

        try {

            // AppTracker's settings are read at the moment this object is built, so changes made
            // later do not appear here.
            deviceParameters.put(ATNativeAdOptions.unscramble(""), AppTracker.getAgeRange());

        } catch (Exception e)
        {
        }

        try {

            deviceParameters.put(AppJSInterface.decodeString(""), AppTracker.getGender());

        } catch (Exception e) {
        }

        try
        {

            deviceParameters.put(ATNativeAdOptions.unscramble(""), AppTracker.getFramework());

        } catch (Exception e) {
        }

        try
        {

            // A fixed marker is written when either checked package is installed, and an empty
            // string otherwise.
            deviceParameters.put(AppJSInterface.decodeString(""), isAnyAppInstalled(context)? ATNativeAdOptions.unscramble(""):"");

        } catch (Exception e) {
        }

        AppLog.d("", AppJSInterface.decodeString("")+ deviceParameters.toString());
        return deviceParameters;
    }

    /**
     * Only large screens count here; for any other size the result is 0. Example: portrait 48 px
     * and landscape 56 px gives 56.
     */
    public static int getBiggerNaviBarHeight(Context context) {
        int barHeight = 0;
        if (isTablet(context)) {
            int portraitHeight = getNavigationBarHeight(context, Configuration.ORIENTATION_PORTRAIT);
            int landscapeHeight = getNavigationBarHeight(context, Configuration.ORIENTATION_LANDSCAPE);
            barHeight = portraitHeight < landscapeHeight ? landscapeHeight : portraitHeight;
        }

        return barHeight;
    }

    /**
     * Only the width at index 0 is reduced. For example, 1280x800 with a 56 px bar becomes
     * 1224x800, and the height is unchanged.
     */
    public static int[] getCommonWidthHeight(Context context) {
        int navBarH = getBiggerNaviBarHeight(context);
        if (navBarH > 0) {
            int[] widthHeight = getScreenWidthHeight(context);
            return new int[]{widthHeight[0] - navBarH, widthHeight[1]};
        } else {
            return getScreenWidthHeight(context);
        }
    }

    /**
     * getIdentifier returns 0 when no resource of that name, type and package exists, and in that
     * case 0 is returned instead of calling getDimensionPixelSize with an invalid id.
     */
    public static int getNavigationBarHeight(Context context, int orientation) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(
                orientation == Configuration.ORIENTATION_PORTRAIT ?
                        ATNativeAdOptions.unscramble("") : AppJSInterface.decodeString(""),
                ATNativeAdOptions.unscramble(""),
                AppJSInterface.decodeString(""));
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Index 0 holds the width and index 1 the height in pixels, taken from the default display's
     * metrics.
     */
    public static int[] getScreenWidthHeight(Context context) {
        int[] xy = new int[2];
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(AppJSInterface.decodeString(""))).getDefaultDisplay()
                .getMetrics(metrics);
        xy[0] = metrics.widthPixels;
        xy[1] = metrics.heightPixels;
        return xy;
    }

    /**
     * The mask keeps only the screen-size bits, and any size at or above SCREENLAYOUT_SIZE_LARGE
     * counts, which includes XLARGE.
     */
    public static boolean isTablet(Context context) {
        int screenSize = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK);
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns the first non-loopback address in enumeration order, which can be IPv4 or IPv6. It
     * returns null when there is none or when a SocketException is logged.
     */
    private static String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            AppLog.printStackTrace("", ex);
        }
        return null;
    }

    /**
     * Groups the mobile subtype into three fixed strings. Any subtype not listed falls through the
     * switch and gives an empty string.
     */
    private static String getNetworkType(NetworkInfo info) {
        String networkType = "";
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                networkType = ATNativeAdOptions.unscramble("");
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                networkType = AppJSInterface.decodeString("");
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                networkType = ATNativeAdOptions.unscramble("");
                break;
        }
        return networkType;
    }

    /**
     * Walks from the last character backwards and XORs it with 0x2a, then the one before it with
     * 0x74, alternating. For length 3, indexes 2 and 0 use 0x2a and index 1 uses 0x74. The
     * positions depend only on length, so applying the method twice returns the input.
     */
    public static String decode(String str) {
        char[] buf = new char[str.length()];
        int i = str.length() - 1;
        // characters are decoded from the end, alternating two XOR keys
        while (i >= 0) {
            buf[i] = (char) (str.charAt(i) ^ 0x2a);
            // For an odd length the first character is reached on the 0x2a step, and this break
            // stops the loop before index -1 is written.
            if (i - 1 < 0) break;
            buf[i - 1] = (char) (str.charAt(i - 1) ^ 0x74);
            i -= 2;
        }
        return new String(buf);
    }

    /**
     * The || short-circuits, so the second package is checked only when the first is not found.
     */
    private static boolean isAnyAppInstalled(Context context)
    {
        String packageName = ATNativeAdOptions.unscramble("");
        String packageName2 = AppJSInterface.decodeString("");

        return isPackageInstalled(context,packageName) || isPackageInstalled(context,packageName2);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package it cannot find, and that exception
     * is what produces false.
     */
    protected static boolean isPackageInstalled(Context context,String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
    
}
