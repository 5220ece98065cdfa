/*
 * Stores itself in a static field and keeps the ad adapter and ad zone collections it is given. It
 * then loads a debug server class by name through reflection, builds it with this object and calls
 * its run(). Any failure in that step is only logged, so construction still completes. The query
 * methods read the two collections to expose zone names, a provider id-to-name map, a zone's
 * ordered provider ids and a JSON description of a zone's waterfall. A session flag is set by
 * setSessionStarted and read through hasSessionStarted.
 */
package com.zalvebex;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.AdAdapter;
import com.zalvebex.ads.AdAdapterCollection;
import com.zalvebex.ads.AdZoneCollection;
import com.zalvebex.ads.loading.LoadReason;
import com.zalvebex.log.FuseLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONStringer;

/**
 * FuseDebug.<br><br>
 * Handles initialization of the optional FuseDebug functionality.<br>
 */
public class FuseDebug {

    /*
    Constants, Objects, Variables
     */
    private final static String TAG = "FuseDebug";
    @NonNull
    private final AdAdapterCollection mAdAdapterCollection;
    @NonNull
    private final AdZoneCollection mAdZoneCollection;
    private boolean mSessionStarted = false;
    @Nullable
    private Object fuseServerInstance = null;
    private static Object instance = null;

    /*
    Constructors, Initializers, Configuration methods
     */
    public FuseDebug(@NonNull AdAdapterCollection adAdapterCollection,
                     @NonNull AdZoneCollection adZoneCollection)
    {
        // The static field is assigned before the reflective block, so __ returns this object even
        // when the debug class is absent or fails; constructing another FuseDebug replaces it.
        instance = this;
        mAdAdapterCollection = adAdapterCollection;
        mAdZoneCollection = adZoneCollection;

        try {
            // Load the debug class. Find the constructor taking a FuseDebug, and the run() method.
            Class fuseServerClass = Class.forName("com.zalvebex.debug.fusesdk.FuseServer");
            // getConstructor finds only a public constructor whose single parameter type is
            // exactly FuseDebug; anything else ends in the NoSuchMethodException handler below.
            Constructor fuseServerConstructor = fuseServerClass.getConstructor(FuseDebug.class);
            Method fuseServerRunMethod = fuseServerClass.getMethod("run");
            fuseServerInstance = fuseServerConstructor.newInstance(this);
            // run() is called with no arguments, and any exception it throws arrives wrapped in an
            // InvocationTargetException.
            fuseServerRunMethod.invoke(fuseServerInstance);
            FuseLog.v(TAG, "Debug server found and initialized.");
        } catch (ClassNotFoundException e) {
            // A missing class is the expected case when the debug package is not bundled, so it is
            // logged at verbose level rather than as an error.
            FuseLog.v(TAG, "No debug class found. We are likely in production.");
        } catch (InstantiationException e) {
            FuseLog.e(TAG, "InstantiationException: Couldn't instantiate debug class.", e);
        }   catch (IllegalAccessException e) {
            FuseLog.e(TAG, "IllegalAccessException: Couldn't access debug class constructor or run() method.", e);
        } catch (NoSuchMethodException e) {
            FuseLog.e(TAG, "NoSuchMethodException: Couldn't find run() method in the debug class.", e);
        } catch (InvocationTargetException e) {
            FuseLog.e(TAG, "InvocationTargetException: Invoking run() method in the debug class threw an exception.", e);
        } catch (Exception e) {
            // The catch-all lets the constructor finish after any other reflective failure;
            // fuseServerInstance stays null only if the failure came before newInstance returned.
            FuseLog.e(TAG, "Unexpected exception while instantiating debug functionality.", e);
        }
    }

    // Returns the current instance only when called with the key "_"
    public static Object __(String key) {
        // The constant is placed first in the comparison so that a null key returns null instead
        // of throwing.
        if ("_".equals(key)) {
            return instance;
        }
        return null;
    }

    /*
    Methods
     */
    @NonNull
    public String[] getAdZones() {
        // Zone names are the key set of the collection's map, in that map's iteration order.
        return mAdZoneCollection.getAll().keySet().toArray(new String[0]);
    }

    @NonNull
    public Map<Integer, String> getProviders() {
        HashMap<Integer, AdAdapter> adaptersMap = mAdAdapterCollection.getAll();
        Map<Integer, String> providers = new HashMap<>(adaptersMap.size());
        for (Integer providerId: adaptersMap.keySet()) {
            providers.put(providerId, adaptersMap.get(providerId).getName());
        }
        return providers;
    }

    @NonNull
    public String getProvidersInWaterfall(String adZone) {
        // This is the fallback result: if any step below throws, for example because a waterfall
        // id has no adapter or a parameter key is missing, the partial JSON is discarded.
        String styledText = "{}";
        HashMap<Integer, AdAdapter> adaptersMap = mAdAdapterCollection.getAll();

        try {
            JSONStringer adZoneJson = new JSONStringer();
            // The output shape is {"<adZone>":[{...},...]}; for zone "main" with ordered providers
            // [3, 7] the result is {"main":[{"id":...},{"id":...}]}, with the adapter for 3 first.
            adZoneJson.object().key(adZone).array();

            int[] providerOrder = mAdZoneCollection.get(adZone).waterfall.getOrderedProviders();

            for (int providerId : providerOrder) {
                AdAdapter adapter = adaptersMap.get(providerId);
                HashMap<String, String> parameters = adapter.getParameters();

                adZoneJson.object();
                adZoneJson.key("id").value(adapter.getID());
                adZoneJson.key("name").value(adapter.getName());
                adZoneJson.key("sdkVersion").value("1.2.3.4");
                adZoneJson.key("adapterVersion").value("7.8.9.0");
                adZoneJson.key("isAvailable").value(adapter.isAdAvailable(mAdZoneCollection.get(adZone)));

                // Each flag is true only when the parameter string is exactly "1"; a value such as
                // "true" yields false.
                adZoneJson.key("shouldPreload").value(parameters.get("shouldPreload").equals("1"));
                adZoneJson.key("shouldValidateSchema").value(parameters.get("shouldValidateSchema").equals("1"));
                adZoneJson.key("isMraid").value(parameters.get("mraid").equals("1"));
                adZoneJson.key("isRewarded").value(parameters.get("isRewarded").equals("1"));
                adZoneJson.key("isVast").value(parameters.get("vast").equals("1"));
                adZoneJson.key("isVideo").value(parameters.get("isVideo").equals("1"));
                adZoneJson.key("timeout").value(parameters.get("timeout").equals("1"));
                // The three timeouts come from the adapter for LoadReason Other, Preload and Show,
                // not from the parameter map.
                adZoneJson.key("otherLoadingTimeout").value(adapter.getTimeoutForLoadReason(LoadReason.Other));
                adZoneJson.key("preloadAdTimeout").value(adapter.getTimeoutForLoadReason(LoadReason.Preload));
                adZoneJson.key("rewardTimer").value(parameters.get("rewardTimer"));
                adZoneJson.key("showAdTimeout").value(adapter.getTimeoutForLoadReason(LoadReason.Show));
                adZoneJson.endObject();
            }

            // The array and the outer object must be closed before toString, otherwise the text is
            // not complete JSON.
            adZoneJson.endArray().endObject();
            styledText = adZoneJson.toString();
        } catch (Exception e) {
            // Don't do anything, the method will just return an empty object
        }
        return styledText;
    }

    @NonNull
    public int[] getWaterfall(String adZone) {
        // Unlike getProvidersInWaterfall, nothing here catches exceptions from the zone lookup.
        return mAdZoneCollection.get(adZone).waterfall.getOrderedProviders();
    }

    public boolean hasSessionStarted() {
        return mSessionStarted;
    }

    // Marks the session as started
    public void setSessionStarted() {
        // The flag is one-way: nothing in this class sets it back to false.
        mSessionStarted = true;
    }
}
