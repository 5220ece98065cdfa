/*
 * getInstance keeps one collector per process. Each onReceive starts a new thread that builds a
 * JSON record of the token, connection type, package, OS release and device name, then posts it to
 * the URL read from the manifest meta-data. Any failure, including a missing setting, is logged
 * and dropped. Calls are not queued or retried, so two calls send two records.
 */
package com.zalvebex.l1.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zalvebex.l1.common.Logging;
import com.zalvebex.l1.constants.ConnectionType;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the device data with the viewer token and sends it to the data server, whose address
 * is the manifest's meta-data setting SERVER_URL_SETTING. One per application.
 */
public class DataCollector {

    private static final String LOG_TAG = "DataCollector";

    public static final String SERVER_URL_SETTING = "com.zalvebex.l1.SERVER_URL";

    private static DataCollector sInstance;

    private final Context mContext;

    private DataCollector(Context context) {
        // The application context lives as long as the process, so the static instance can hold it
        // without keeping an activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Being synchronized makes racing first calls share one instance; the context passed to later
     * calls is ignored.
     */
    public static synchronized DataCollector getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DataCollector(context);
        }
        return sInstance;
    }

    public void onReceive(final String viewerToken) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    send(collect(viewerToken));
                } catch (Exception e) {
                    Logging.out(LOG_TAG, "Data not sent: " + e);
                }
            }
        }).start();
    }

    private JSONObject collect(String viewerToken) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("viewer_token", viewerToken);
        data.put("connection_type", getConnectionType());
        data.put("package", mContext.getPackageName());
        data.put("os_version", Build.VERSION.RELEASE);
        data.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        return data;
    }

    private int getConnectionType() {
        ConnectivityManager manager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no network; that case and a disconnected
        // network both map to UNKNOWN.
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return ConnectionType.UNKNOWN;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                // For mobile networks the subtype picks the generation; for example, LTE gives
                // MOBILE_4G and HSPA gives MOBILE_3G.
                return getMobileGeneration(info.getSubtype());
            default:
                return ConnectionType.UNKNOWN;
        }
    }

    private static int getMobileGeneration(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return ConnectionType.MOBILE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return ConnectionType.MOBILE_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return ConnectionType.MOBILE_4G;
            default:
                // Unlisted subtypes fall here rather than to UNKNOWN, so a mobile link is always
                // reported as some mobile type.
                return ConnectionType.MOBILE_UNKNOWN_GENERATION;
        }
    }

    private void send(JSONObject data) throws Exception {
        // metaData is null when the manifest has none, and a missing key gives a null URL. Either
        // way the exception reaches onReceive's catch.
        String serverUrl = mContext.getPackageManager()
                .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString(SERVER_URL_SETTING);
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(data.toString().getBytes("UTF-8"));
            // getResponseCode sends the written body and waits for the reply; finally disconnects
            // even when the write or the read throws.
            Logging.out(LOG_TAG, "Data sent: " + connection.getResponseCode());
        } finally {
            connection.disconnect();
        }
    }
}
