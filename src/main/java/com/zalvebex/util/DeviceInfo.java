/*
 * Collects device, app and network facts for callers. The constructor reads window size, screen
 * density, app label, Android ID and Wi-Fi MAC address from the Activity and keeps only its
 * application Context. Later getters return those saved values or query the Context, Build
 * constants or system services on each call. getDeviceIdentifier is the one member that writes
 * state: it stores its result in PersistentStorage under DEVICE_IDENTIFIER, so later calls and
 * later runs return the same value.
 */
package com.zalvebex.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalvebex.ActivityProvider;
import com.zalvebex.log.FuseLog;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceInfo {

    @NonNull
    private final Context mContext;
    @NonNull
    private final PersistentStorage mPersistentStorage;
    @NonNull
    private final ActivityProvider mActivityProvider;

    @SuppressWarnings("FieldCanBeLocal")
    @NonNull
    private final Rect mWindowRect;

    private final double mScreenScale;

    private final static String TAG = "DeviceInfo";

    @NonNull
    private final String mAppName;

    private final String mAndroidId;

    @Nullable
    private String macAddress;

    /**
     * Plain value holder for the window reading: height and width are full display pixels, while
     * top and bottom are edges of the visible frame, which can exclude the status bar.
     */
    public static class Rect {
        public final int height;
        public final int width;
        public final int top;
        public final int bottom;

        public Rect(int height, int width, int top, int bottom) {
            this.height = height;
            this.width = width;
            this.top = top;
            this.bottom = bottom;
        }
    }

    public DeviceInfo(@NonNull final Activity activity,
                      @NonNull final PersistentStorage persistentStorage,
                      @NonNull final ActivityProvider activityProvider) {
        // Only the application Context is kept, so the Activity itself is used just within this
        // constructor.
        mContext = activity.getApplicationContext();
        mPersistentStorage = persistentStorage;
        mActivityProvider = activityProvider;
        final android.graphics.Rect visibleFrame = new android.graphics.Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

        final DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Mixes two sources: size comes from the display metrics, while top and bottom come from
        // the decor view's visible frame; a 1080x1920 display with a 63-pixel status bar gives
        // height 1920, width 1080 and top 63.
        mWindowRect = new Rect(displayMetrics.heightPixels, displayMetrics.widthPixels, visibleFrame.top, visibleFrame.bottom);

        // density is the dp-to-pixel factor, e.g. 3.0 means one dp is three pixels.
        mScreenScale = displayMetrics.density;

        final ApplicationInfo applicationInfo = mContext.getApplicationInfo();
        PackageManager pm = mContext.getPackageManager();
        String appName = pm.getApplicationLabel(applicationInfo).toString();
        // When the package manager's label is null or empty, this falls back to resolving the
        // label resource directly.
        if (StringUtil.isNullOrEmpty(appName)) {
            appName = mContext.getString(applicationInfo.labelRes);
        }
        mAppName = appName;

        mAndroidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            final WifiManager wifiMan = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            // Any exception in this block, from the service, the connection info or the address,
            // leaves macAddress null.
            macAddress = wifiInfo.getMacAddress();
            // A result equal to this fixed string is discarded, so callers get null instead.
            if (macAddress.equals("02:00:00:00:00:00")) {
                macAddress = null;
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * ANDROID ID
     * @return String
     */
    public String getAndroidID() {
        return mAndroidId;
    }

    /**
     * APP NAME
     * @return String application name
     */
    @NonNull
    public String getAppName() {
        return mAppName;
    }

    public String getApplicationBundleName() {
        return mContext.getApplicationContext().getPackageName();
    }

    /**
     * DEVICE HARDWARE
     * @return String
     */
    public String getDeviceHardwareName() {
        return Build.HARDWARE;
    }

    /**
     * DEVICE ID
     * @return String
     */
    public String getDeviceIdentifier() {
        // A stored value wins, so once written the identifier stays the same across calls and app
        // runs.
        String deviceIdentifier = mPersistentStorage.getValue(PersistentStorage.DEVICE_IDENTIFIER);
        if (deviceIdentifier != null) {
            FuseLog.v(TAG, "Using cached device identifier: "+deviceIdentifier);
            return deviceIdentifier;
        }

        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The Android ID is skipped when it is null or equals this one constant, which falls
        // through to a random UUID.
        if (androidId != null && !androidId.equals("9774d56d682e549c")) {
            try {
                // nameUUIDFromBytes is deterministic (MD5-based, version 3), so the same Android
                // ID always maps to the same identifier even after storage is cleared; an encoding
                // exception leaves deviceIdentifier null for the fallback below.
                deviceIdentifier = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
                FuseLog.i(TAG, "Using UUID from Android ID: "+androidId+" -> "+deviceIdentifier);
            } catch (UnsupportedEncodingException e) {

            }
        }

        if (deviceIdentifier == null) {
            // A random UUID differs each time it is generated, so only the write below keeps it
            // the same on later calls.
            deviceIdentifier = UUID.randomUUID().toString();
            FuseLog.i(TAG, "Using generated UUID: "+deviceIdentifier);
        }

        // Written on every path past the cache check, whichever source produced the value.
        mPersistentStorage.setValue(PersistentStorage.DEVICE_IDENTIFIER, deviceIdentifier);
        return deviceIdentifier;
    }

    /**
     * DEVICE  MODEL
     * @return String
     */
    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * DEVICE NAME
     * @return String
     */
    public String getDeviceName() {
        return Build.USER;
    }

    /**
     * DEVICE SDK LEVEL
     * @return String
     */
    public String getDeviceSDKLevel() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * GAME VERSION
     * @return String
     */
    public String getGameVersion() {
        final String gameVersionDefault = "unknown";

        String gameVersion;

        try {
            // Read fresh on each call; only NameNotFoundException yields "unknown".
            gameVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            gameVersion = gameVersionDefault;
            FuseLog.e(TAG, "Could not retrieve game version from the manifest", e);
        }

        return gameVersion;
    }

    /**
     * LOCALE COUNTRY
     * @return String
     */
    public String getLocaleCountry() {
        // Reads the current configuration's locale on each call, so the result follows locale
        // changes without rebuilding this object.
        return mContext.getResources().getConfiguration().locale.getCountry();
    }

    /**
     * LOCALE LANGUAGE
     * @return String
     */
    public String getLocaleLanguage() {
        return mContext.getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * MAC ADDRESS
     * @return String
     */
    @Nullable
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * SCREEN SCALE
     * @return Number
     */
    public double getScreenScale() {
        return mScreenScale;
    }

    /**
     * USER AGENT
     * @return String
     */
    public String getUserAgent() {
        // Tries the static WebSettings API first on API 17 and up, then falls back to building a
        // WebView; returns null if both fail.
        String userAgent = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(mContext);
            } catch (Exception ignored) {
                FuseLog.d(TAG, "Could get not user agent through WebSettings.getDefaultUserAgent");
            }
        }

        if (userAgent == null) {
            try {
                // Creates a whole WebView only to read its settings; any failure is logged and
                // leaves userAgent null.
                userAgent = new WebView(mContext).getSettings().getUserAgentString();
            } catch (Exception ignored) {
                FuseLog.d(TAG, "Could get not user agent through new WebView(activity).getSettings().getUserAgentString();");
            }
        }

        return userAgent;
    }

    public boolean isConnectedToInternet() {
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Any active network that reports connected counts; a SecurityException, such as one
            // thrown when the network-state permission is missing, yields false.
            connected = activeNetwork != null && activeNetwork.isConnected();
        }
        catch(SecurityException ex) {
            FuseLog.w(TAG, "Could not determine if connected to internet", ex);
        }
        return connected;
    }

    public boolean isConnectedToWifi() {
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Same test as isConnectedToInternet, plus the active network must be of Wi-Fi type.
            connected = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        }
        catch(SecurityException ex) {
            FuseLog.w(TAG, "Could not determine if connected to wifi", ex);
        }
        return connected;
    }

    public Rect getVisibleWindowSize() {
        // Returns the constructor's reading, so it does not follow later rotation or resizing.
        return mWindowRect;
    }

    public boolean useSSL() {
        boolean useSSL = false;

        PackageManager pm = mContext.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            //Check if SSL has to be used
            Bundle bundle = info.metaData;
            // Reads a boolean manifest meta-data key; a missing key, missing bundle or unknown
            // package all give false.
            if (bundle != null && bundle.getBoolean("com.zalvebex.usessl", false))
                useSSL = true;
            if (useSSL)
                Log.i("FuseSDK", "SSL has been enabled");
        }
        catch (PackageManager.NameNotFoundException e) {
            FuseLog.e(TAG, "Could not get package info for expected package name", e);
        }
        return useSSL;
    }
}
