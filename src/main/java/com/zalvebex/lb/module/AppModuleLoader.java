/*
 * Loads ad modules for a placement and delivers them either to a display controller or to the
 * on-disk cache. startLoading first reuses a cached ad from AppModuleCache; failing that, and only
 * when preloading, it requests ads through AppRequest, parses the JSON reply into AppAd objects,
 * has ensureResourcesThen fetch and unpack the shared resource bundle, and then lets notifyLoaded
 * hand an ad to a controller or cache them. Static state is shared by every loader: shouldWarn
 * gates direct loads, pendingRequests holds in-flight preloads, mainHandler carries timeouts and
 * delayed completions, and lastTimeStamp keeps cache timestamps apart. Outcomes reach the
 * AppModuleListener through onFailed and AppModuleControllerBase.onCached, so setListener should
 * be called before loading.
 */
package com.zalvebex.lb.module;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.zalvebex.lb.BuildConfig;
import com.zalvebex.lb.listener.AppListener;
import com.zalvebex.lb.listener.AppModuleListener;
import com.zalvebex.lb.listener.AppModuleLoaderListener;
import com.zalvebex.lb.nativead.ATNativeAdCollection;
import com.zalvebex.lb.nativead.ATNativeAdOptions;
import com.zalvebex.lb.re.AppWakeLock;
import com.zalvebex.lb.request.AppRequest;
import com.zalvebex.lb.track.AppTracker;
import com.zalvebex.lb.util.AppFileEncryption;
import com.zalvebex.lb.util.AppLog;
import com.zalvebex.lb.util.AppMediaDownloader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppModuleLoader implements AppModuleLoaderListener {

    final private boolean cacheOnly = false;
    /**
     * Gate for direct loads: a direct load clears it, and onFailed or a direct onModuleCompleted
     * sets it back, so a second direct load in between is logged and refused.
     */
    private static boolean shouldWarn = true;
    /**
     * Written by controllers through onModuleDisplayed and read through isModuleVisible; static,
     * so the last report from any loader wins.
     */
    private static boolean moduleVisible = false;

    private Context context;
    private AppModuleListener listener;
    private String placement;
    /**
     * Ads from the latest server reply; ensureResourcesThen and notifyLoaded read this field
     * rather than a parameter, so a newer reply on the same instance replaces what they see.
     */
    private List<AppAd> ads;
    /**
     * Read from the reply by parseAdList and used only when a preload yields nothing but video
     * ads; zero means no delayed completion is posted.
     */
    private int delaySeconds = 0;

	/**
	 * Last timestamp given out by cacheAd, static so ads cached by different loaders in the same
	 * millisecond still differ, e.g. two ads at 1000 become 1000 and 1001.
	 */
	static long lastTimeStamp = 0;

    /**
     * Created without a looper argument, so it is bound to the looper of the thread that
     * initializes this class; being shared, clearing it in startLoading also drops timeouts and
     * delayed completions posted by other loaders.
     */
    private static Handler mainHandler = new Handler();

    /**
     * Placements with a preload request in flight, keyed and valued by the placement; an entry is
     * added before the request and removed at the end of its callback.
     */
    private static HashMap<String, String> pendingRequests = new HashMap<String, String>();

    /**
     * Controller from the latest direct load; pause, resume and destroyModule forward to it and do
     * nothing while it is null.
     */
    private AppModuleControllerBase currentController;

    /**
     * Preload entry point; doNotWarnOnFailure keeps onFailed from calling the listener, while
     * logging still happens.
     */
    public void loadingModuleToCache(final Context context, String placement, String customData, boolean doNotWarnOnFailure) {
        startLoading(context, placement, true, customData, doNotWarnOnFailure);
    }

    /**
     * Direct load entry point; failures are always passed to the listener if one is set.
     */
    public void loadingModule(Context context, String placement, String customData) {
        startLoading(context, placement, false, customData, false);
    }

    private void startLoading(Context context, final String placement, final boolean preload,
                              String customData, final boolean doNotWarnOnFailure) {
        // Context and placement are kept on the instance because the asynchronous callbacks read
        // these fields, so a later call on the same loader redirects them.
        this.context = context;
        this.placement = placement;
        // A direct load is allowed only while shouldWarn is set; otherwise this returns with no
        // listener callback.
        if (!preload) {
            if (shouldWarn) {
                AppLog.w("", ATNativeAdOptions.unscramble(""));
                shouldWarn = false;
            } else {
                AppLog.w("", ATNativeAdOptions.unscramble(""));
                AppLog.uw(ATNativeAdCollection.unscramble(""));
                return;
            }
        }
        // drop any pending delayed callbacks
        mainHandler.removeCallbacksAndMessages(null);
        // check if we have internet connection before we proceed
        if (!AppTracker.isInternetAvailable(this.context)) {
            AppLog.ue(ATNativeAdCollection.unscramble(""));
            // No network fails at once, for preloads and direct loads alike.
            AppModuleLoader.onFailed(listener, placement, "", preload, doNotWarnOnFailure);
        } else {
            // check if we have a compatible placement in our pool
            // yes -> use it
            // no -> execute server sync & check pending request list
            AppAd ad = AppModuleCache.getAvailableAdFromCache(placement);
            if (ad != null) {
                // A cached ad skips the network: a preload just reports it as cached, a direct
                // load shows it through a controller.
                loadController(ad, preload, doNotWarnOnFailure);
            } else if (preload) {
                // check if there is a pending request, just return if so
                // otherwise sync with server
                if (pendingRequests.get(placement) == null && !AppVideoModuleController.isPlacementDownloading(placement)) {
                    // The placement is marked before the request is sent, so a repeated preload
                    // while it is in flight only logs a warning.
                    pendingRequests.put(placement, placement);
	            AppRequest.requestModule(this.context, AppRequest.TYPE.MODULE, null,
			            AppTracker.getApiKey(), placement, preload, customData, new AppListener() {
                            @Override
                            public void onServerSync(ArrayList<String> data) {
                                if (data != null) {
                                    // Only the first string in the reply list is parsed.
                                    String serverResponse = AppModuleLoader.this.getContentFromResponse(data);
                                    if (serverResponse.length() > 0) {
	                                    try {
			                                    // parseAds returns null when the ad list is
			                                    // malformed and an empty list when there is nothing
			                                    // to show, and both end in onFailed.
			                                    ads = parseAds(new JSONObject(serverResponse));
			                                    if (ads == null) {
				                                    AppModuleLoader.onFailed(listener, placement,
						                                    "", preload, doNotWarnOnFailure);
			                                    } else if (ads.size() == 0) {
				                                    AppModuleLoader.onFailed(listener, placement,
						                                    "", preload, doNotWarnOnFailure);
			                                    } else {
				                                    // Only a non-empty list goes on to resource download
				                                    // and delivery.
				                                    ensureResourcesThen(preload, doNotWarnOnFailure);
			                                    }
	                                    } catch (Exception e) {
		                                    AppLog.e("", AppWakeLock.unscramble("") + e.getMessage());
		                                    AppLog.printStackTrace("", e);
		                                    AppModuleLoader.onFailed(listener, placement, "", preload, doNotWarnOnFailure);
	                                    }
                                    } else {
                                        AppLog.e("", BuildConfig.decodeString(""));
	                                    AppModuleLoader.onFailed(listener, placement,
			                                    "", preload, doNotWarnOnFailure);
                                    }
                                } else {
                                    AppLog.e("", AppWakeLock.unscramble(""));
                                    AppLog.ue(BuildConfig.decodeString(""));
	                                AppModuleLoader.onFailed(listener, placement,
			                                "", preload, doNotWarnOnFailure);
                                }
                                // The pending mark is cleared after every outcome, success or
                                // failure, so the next preload for this placement can request
                                // again.
                                if (pendingRequests.get(placement) != null) {
                                    pendingRequests.remove(placement);
                                }
                            }
                        });
                    } 
                else {
                    AppLog.uw(ATNativeAdOptions.unscramble(""));
                }
            } else {
	            // A direct load never contacts the server; with no cached ad it fails straight
	            // away.
	            AppLog.uw(ATNativeAdOptions.unscramble("") + placement + ATNativeAdCollection.unscramble(""));
	            AppModuleLoader.onFailed(listener, placement, "", preload, doNotWarnOnFailure);
            }
        }
    }

    /**
     * Reads optional side data from the reply, a message, a store URL check, a session id and
     * tracking entries, then picks the list or the single-ad format by the presence of one key.
     * Each optional part sits in its own try, so a bad section is skipped and parsing goes on.
     */
    private List<AppAd> parseAds(JSONObject response) {
        if (response.has(ATNativeAdOptions.unscramble(""))) {
            try {
                JSONObject rootLevelArgs = response.getJSONObject(ATNativeAdCollection.unscramble(""));
                String message = rootLevelArgs.getString(ATNativeAdOptions.unscramble(""));
                if (message != null) {
                    AppLog.ui(message);
                }
            } catch (Exception e) {
             //we dont need to do anything in here
            }
        }

        AppLog.i("", ATNativeAdCollection.unscramble(""));
        if (response.has(ATNativeAdOptions.unscramble(""))) {
            try {
                JSONArray adsArr = response.getJSONArray(ATNativeAdCollection.unscramble(""));
                // Only the first element is checked; an empty array throws here, the outer catch
                // swallows it and parsing falls through to the ad formats.
                JSONObject oneAd = adsArr.getJSONObject(0);
                String storeUrl = oneAd.getString(ATNativeAdOptions.unscramble(""));
                AppLog.i("", ATNativeAdCollection.unscramble("") + storeUrl);
                if (storeUrl != null && !storeUrl.isEmpty() && storeUrl.length() > 0) {
                    PackageManager packageManager = context.getPackageManager();

                    Intent testIntent = new Intent(ATNativeAdOptions.unscramble(""));
                    testIntent.setData(Uri.parse(storeUrl));

                    // The URL counts as handled when at least one activity on the device resolves
                    // the test intent.
                    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(testIntent, 0);
                    AppLog.i("", ATNativeAdCollection.unscramble("") + resolveInfos);

                    if (resolveInfos.size() > 0) {
                        AppLog.d("", ATNativeAdOptions.unscramble("") + storeUrl + ATNativeAdCollection.unscramble(""));
                        try {
                            String storeTrackingUrl = oneAd.getString(ATNativeAdOptions.unscramble(""));

                            if (storeTrackingUrl != null && !storeTrackingUrl.isEmpty() && storeTrackingUrl.length() > 0) {

                                AppLog.d("", ATNativeAdCollection.unscramble("") + storeTrackingUrl);
                                AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[]{storeTrackingUrl});
                            }
                        } catch (Exception e) {
	                        AppLog.e("", ATNativeAdOptions.unscramble("") + e.getMessage());
                        }

                        return new ArrayList<AppAd>();  //storeUrl can be handled on this device, no ads returned
                    }
                }

            }catch (Exception e){

            }

        }

        // This key decides the format: when present, session id, tracking entries and the ad array
        // are read; otherwise the reply is treated as one ad object.
        if (response.has(ATNativeAdCollection.unscramble(""))) {
            if (response.has(ATNativeAdOptions.unscramble(""))) {
                try {
                    JSONObject sessionLevelArgs = response.getJSONObject(ATNativeAdCollection.unscramble(""));
                    String sessionID = sessionLevelArgs.getString(ATNativeAdOptions.unscramble(""));
                    if (sessionID != null) {
                        // The session id is stored only when the session object and its field
                        // parse without error.
                        AppTracker.setSessionStore(sessionID);
                    }
                } catch (Exception e) {
                    AppLog.e("", ATNativeAdCollection.unscramble("") + e);
                }
            }

            if (response.has(ATNativeAdOptions.unscramble(""))) {
                try {
                    JSONArray trackingArray = response.getJSONArray(ATNativeAdCollection.unscramble(""));
                    // Each entry's first field is tested for a resolving activity and its second
                    // is fired when it does; an error on one entry stops the rest, since the catch
                    // sits outside the loop.
                    for (int i = 0; i < trackingArray.length(); i++) {
                        JSONObject trackingObj = trackingArray.getJSONObject(i);
                        String trUrl = trackingObj.getString(ATNativeAdOptions.unscramble(""));
                        String eventID = trackingObj.getString(ATNativeAdCollection.unscramble(""));
                        handleTrackingUrls(context, trUrl, eventID);
                    }
                } catch (Exception e) {

                }
            }

            return parseAdList(response);
            } else {
                return parseSingleAd(response);
            }
 }

    /**
     * Only the first ad's resource URL decides the shared bundle; with a null or empty list
     * nothing happens and no callback follows.
     */
    private void ensureResourcesThen(final boolean preload, final boolean doNotWarnOnFailure) {
        if (ads != null && ads.size() > 0) {
            final AppAd ad = ads.get(0);
            // Download is skipped only when the stored hash still matches this URL and the
            // resources are present.
            if (!AppModuleCache.isResourceUrlUpdated(context, ad.getResourceUrl()) && AppModuleCache.isResourceAvailable()) {
                notifyLoaded(preload, doNotWarnOnFailure);
            } else {
                AppMediaDownloader.getInstance().downloadFileInBackground(ad.getResourceUrl(),
                    AppModuleCache.getResourceFolder(), AppModuleCache.ZIP_NAME, 
                    new AppMediaDownloader.AppMediaDownloaderListener() {
                    @Override
                    public void onCompleted(String out) {
                        if (out != null) {
                            // file successfully downloaded, unzip it
                            boolean ret = AppModuleCache.unpackZip(AppModuleCache.getResourceFolder(), 
                                            AppModuleCache.ZIP_NAME);
                            if (ret && AppModuleCache.isResourceAvailable()) {
                                // ok, stuff is ready, update it
                                AppModuleCache.updateResourceHash(context, ad.getResourceUrl());
                            }
                            // Delivery goes on even after a failed unpack or download;
                            // notifyLoaded then fails only if no usable resources are present, so
                            // an older bundle can still serve.
                            notifyLoaded(preload, doNotWarnOnFailure);
                        } else {
                            notifyLoaded(preload, doNotWarnOnFailure);
                        }
                    }
                }); 
            }
        }
    } 

    /**
     * Builds ads from the reply's ad array, filling a zero width or height with the screen size;
     * returns null when the array is missing or an element is not an object, so one bad entry
     * discards the whole list.
     */
    private List<AppAd> parseAdList(JSONObject response) {
        //...and some default setting if not already set
        Rect rect = getScreenRect();
        // For example, a 1080 by 1920 pixel display gives an ad with height 0 a height of 1920.
        final int DEFAULT_HEIGHT = rect.height();
        final int DEFAULT_WIDTH = rect.width();
        ATNativeAdOptions.unscramble("");
        List<AppAd> ads = new ArrayList<AppAd>();
        try {
            if (response.has(ATNativeAdCollection.unscramble(""))) {
                try {
                    // A bad delay value is logged and delaySeconds keeps whatever value it had
                    // before.
                    delaySeconds = response.getInt(ATNativeAdOptions.unscramble(""));
                } catch (JSONException e) {
	                AppLog.e("", ATNativeAdCollection.unscramble("") + e);
                }
            }
            JSONArray adsArr = response.getJSONArray(ATNativeAdOptions.unscramble(""));
            for (int i = 0; i < adsArr.length(); i++) {
                JSONObject singleAd = adsArr.getJSONObject(i);
                AppAd ad = AppAd.createWithJsonData(singleAd);
                AppLog.d("", ATNativeAdCollection.unscramble("") + ad);
                // Entries that AppAd.createWithJsonData rejects return null and are left out of
                // the list.
                if (ad != null) {
                    if (ad.getHeight() == 0) {
                        ad.setHeight(DEFAULT_HEIGHT);
                    }
                    if (ad.getWidth() == 0) {
                        ad.setWidth(DEFAULT_WIDTH);
                    }
                }
                if (ad != null) {
                    ads.add(ad);
                }
            }
        }catch (JSONException e) {
            AppLog.e("", ATNativeAdOptions.unscramble(""));
            return null;
        }
       return ads;

    }

    /**
     * Builds at most one ad from a reply that holds one ad object plus its HTML; either part may
     * fail to parse, which is only logged, and the returned list then has zero or one element.
     */
    private List<AppAd> parseSingleAd(JSONObject response) {

        Rect rect = getScreenRect();

        final int DEFAULT_HEIGHT = rect.height();
        final int DEFAULT_WIDTH = rect.width();

        JSONObject adObj = null;
        try {
            adObj = response.getJSONObject("");
        } catch (Exception e) {
	        AppLog.e("", ATNativeAdOptions.unscramble("") + e);
        }
        String html = null;
        try {
	        AppLog.d("", ATNativeAdCollection.unscramble("") + response.toString());
            // The cast throws if the value is not a string; that lands in the catch and html stays
            // null.
            html = (String) response.get("");
        } catch (Exception e) {
	        AppLog.e("", ATNativeAdOptions.unscramble(""));
        }
        List<AppAd> ads = new ArrayList<AppAd>();
        AppAd ad = AppAd.createWithJsonData(adObj);
        if (ad != null) {
            if (ad.getHeight() == 0) {
                ad.setHeight(DEFAULT_HEIGHT);
            }
            if (ad.getWidth() == 0) {
                ad.setWidth(DEFAULT_WIDTH);
            }
            ad.setHtml(html);
        }
        if (ad != null) {
            ads.add(ad);
        }
        return ads;
    }

    // Reads one of two bundled asset files into a single string, or returns null on failure.
    private String readAssetText(boolean alternate) {
        StringBuilder builder = new StringBuilder();
        String result = null;
        InputStream stream;
        try {
            stream = !alternate ? context.getAssets().open(ATNativeAdOptions.unscramble(""))
                    : context.getAssets().open(ATNativeAdCollection.unscramble(""));
        } catch (IOException e) {
            return result;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            // Lines are joined without separators, so line breaks in the asset are dropped.
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line);
            }
            reader.close();
            // The reader is closed only when every line is read; on a read error null is returned.
            return builder.toString();
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * Gives the ad a timestamp and writes it to the encrypted cache; a video ad also needs its
     * file, which is checked for or downloaded first, and nothing is done while that placement's
     * video is still downloading.
     */
    private void cacheAd(AppAd ad, boolean downloading, boolean preload, boolean doNotWarnOnFailure) {

		long currentTimeStamp;

	    if (ad.getTimeStamp() == 0) {
		    currentTimeStamp = System.currentTimeMillis();
	    } else {
		    currentTimeStamp = ad.getTimeStamp();
	    }

	    // Only the previous value is compared, so timestamps are kept apart only from the ad
	    // cached just before.
	    if (lastTimeStamp == currentTimeStamp) {
		    currentTimeStamp = currentTimeStamp + 1; 
	    }

	    lastTimeStamp = currentTimeStamp;
	    ad.setTimeStamp(lastTimeStamp);

      if (ad.isVideo()) {
          // only do video preload and caching if not already downloading video
          if (!downloading) {
              // If the file is present the ad is saved and completion is reported now; otherwise
              // AppVideoModuleController downloads it and gets this loader so it can report back.
              boolean exist = AppModuleCache.isVideoDownloaded(ad);
              if (exist) {
                  // video already exist in cache, just save the ad
                  AppModuleCache.saveEncryptedAd(AppModuleCache.getFileName(placement, ad, ""), ad);
                  onModuleCompleted("", preload, doNotWarnOnFailure);
              } else {
                  // video does not exists yet, download it and save it
	               AppVideoModuleController.loadVideoFile(ad, placement, this, preload, doNotWarnOnFailure);
              }
          }
      } else {
          // save the non-video ad to cache
          AppModuleCache.saveEncryptedAd(AppModuleCache.getFileName(placement, ad, ""), ad);
      }
    }

	/**
	 * Reports whether a controller last said its module was displayed.
	 */
	public static boolean isModuleVisible() {
		return moduleVisible;
	}


    /**
     * Caches the loaded ads and informs the listener when the module is ready.
     */
    private void notifyLoaded(final boolean preload, final boolean doNotWarnOnFailure) {
        // Nothing is delivered or cached without the unpacked resources.
        if (!AppModuleCache.isResourceAvailable()) {
            AppModuleLoader.onFailed(listener, placement, "", preload, doNotWarnOnFailure);
            return;
        }
        // Checked once and passed to every cacheAd call, so all video ads in this batch see the
        // same download state.
        boolean downloading = AppVideoModuleController.isPlacementDownloading(placement);

        // Direct load: the first non-video ad with cache 0 is shown; otherwise the first non-video
        // ad with a cache value other than 0 or 1 is shown, and later ads with a non-zero cache
        // value are cached. E.g. [video A cache 0, B cache 0, C cache 1, D cache 2]: B is shown
        // and C and D are cached; with [D cache 2, E cache 2], D is shown and E cached. Ads with
        // cache 0 that are not shown are neither shown nor cached.
        if (!preload) {
            // only need to send the very first ad back
            boolean completedNotified = false;

            for (AppAd ad : ads) {
                if (ad.getCache() == 0 && !ad.isVideo()) {
                    loadController(ad, preload, doNotWarnOnFailure);
                    completedNotified = true;
                    break;
                }
            }            for (AppAd ad : ads) {
                if (ad.getCache() != 0) {
                    if (ad.getCache() == 1 || completedNotified) {
                        cacheAd(ad,downloading,preload, doNotWarnOnFailure);
                    } else {
                        if (!completedNotified && !ad.isVideo()) {
                            loadController(ad, preload, doNotWarnOnFailure);
                            completedNotified = true;
                        } else {
                            cacheAd(ad,downloading,preload, doNotWarnOnFailure);
                        }
                    }
                }
            }

            // When no ad was handed to a controller, a completion status is reported instead.
            if (!completedNotified) {
                onModuleCompleted("", preload, doNotWarnOnFailure);
            }
        } else {
            // Preload: every ad is marked cache 1 and cached. With any non-video ad, completion is
            // reported at once; with only videos it is posted after delaySeconds, e.g. 3 gives
            // 3000 ms, or not posted here at all when the delay is zero.
            boolean videoOnly = true;
            for (AppAd ad : ads) {
                if (!ad.isVideo()) {
                    videoOnly = false;
                }
                ad.setCache(1);
                cacheAd(ad,downloading,preload,doNotWarnOnFailure);
            }
            if (!videoOnly) {
                // at least one non-video ad is cached, no need to wait
                onModuleCompleted("", preload, doNotWarnOnFailure);
            } else {
                if (delaySeconds != 0) {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onModuleCompleted("", preload, doNotWarnOnFailure);
                        }
                    }, delaySeconds*1000);
                }
            }
        }
    }    

    /**
     * Returns the first string; an empty list throws IndexOutOfBoundsException.
     */
    public String getContentFromResponse(List<String> data) {
        return data.get(0);
    }

    /**
     * Tests whether any activity resolves the first URL; only then is the second string fired as a
     * tracking request through AppTrackTask, and true is returned. Errors when firing are logged,
     * not thrown.
     */
    private static boolean handleTrackingUrls(Context context, String storeUrl, String storeTrackingUrl) {
        AppLog.i("", ATNativeAdCollection.unscramble("") + storeUrl);
        if (storeUrl != null && !storeUrl.isEmpty() && storeUrl.length() > 0) {
            PackageManager packageManager = context.getPackageManager();

            Intent testIntent = new Intent(ATNativeAdOptions.unscramble(""));
            testIntent.setData(Uri.parse(storeUrl));

            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(testIntent, 0);
            AppLog.i("", ATNativeAdCollection.unscramble("") + resolveInfos);

            if (resolveInfos.size() > 0) {
                AppLog.d("", ATNativeAdOptions.unscramble("") + storeUrl + ATNativeAdCollection.unscramble(""));
                if (storeTrackingUrl != null) {
                    try {
                        if (!storeTrackingUrl.isEmpty() && storeTrackingUrl.length() > 0) {
                            AppLog.d("", ATNativeAdOptions.unscramble("") + storeTrackingUrl);
                            AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[]{storeTrackingUrl});
                        }
                    } catch (Exception e) {
	                    AppLog.e("", ATNativeAdCollection.unscramble("") + e.getMessage());
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A preload just reports the ad as cached; a direct load creates a controller, starts it, and
     * posts a 10 second check. Returns false only for a null ad.
     */
    private boolean loadController(AppAd ad, boolean preload, boolean doNotWarnOnFailure) {
        if (ad == null) {
	        AppLog.e("", ATNativeAdCollection.unscramble(""));
            return false;
        }
        if (preload) {
            // if preload, just notify listener that it is ready
            AppModuleControllerBase.onCached(listener, placement, doNotWarnOnFailure);
        } else {
            // create new controller according to type, and start a loading timeout
            currentController = createController(ad);
            currentController.setModuleToCacheRequest(preload);
            if (listener != null) {
                currentController.setListener(listener);
            }
            currentController.loadingModule(context, placement, ad);
        
            // The check reads currentController when it runs, so it acts on whichever controller
            // is current then; if not loaded, it reports a failure unless one was already
            // reported, then destroys the module.
            mainHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
	                AppLog.i("",
			                AppFileEncryption.decode("")
					                + currentController
					                                                .isModuleLoaded());
                    if (currentController.isModuleLoaded() == false) {
                        if (!currentController.isModuleFailed()) {
	                        currentController.onAppModuleFailed("");
                        }
                        currentController.destroyModule();
                    }
                }
            }, 10000L);
        }
        return true;
    }
    /**
     * Video ads get AppVideoModuleController and all others AppModuleController, both with this
     * loader as their callback.
     */
    private AppModuleControllerBase createController(AppAd ad) {
	    return (ad.isVideo()) ? new AppVideoModuleController(context, this) : new AppModuleController(context, this);
    }

    /**
     * Full display size in pixels with its origin at 0,0, used as the default ad size.
     */
    private Rect getScreenRect() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return new Rect(0, 0, width, height);        
    }



    /**
     * Opens the URL in another activity started from the given context; a null URL does nothing.
     */
    public static void openExternalURL(Context context, String url) {
	    AppLog.d("", ATNativeAdCollection.unscramble("") + url);
        if (url != null) {
             Intent intent = new Intent(ATNativeAdOptions.unscramble(""), Uri.parse(url));
            intent.addFlags(1074266112);
            intent.addFlags(402653184);
            context.startActivity(intent);
        }
    }

    /**
     * A direct-load failure re-enables direct loads through shouldWarn. The listener is called
     * only when it is set and failure warnings are not suppressed.
     */
    public static void onFailed(AppModuleListener listener, String placement, String request, boolean preload,
	                            boolean doNotWarnOnFailure) {
        if (!preload) {
            shouldWarn = true;
        }
        if (preload) {
	        AppLog.ui(ATNativeAdCollection.unscramble("")
			        + placement + ATNativeAdOptions
			        .decode("") + request);
        } else {
	        AppLog.ui(ATNativeAdCollection.unscramble("")
			        + placement + ATNativeAdOptions
			        .decode("") + request);
        }
        if (listener != null && !doNotWarnOnFailure) {
            listener.onModuleFailed(placement, request, preload);
        }
    }
    /**
     * Safe to call before any direct load; only the current controller is destroyed.
     */
    public void destroyModule() {
        // destroy current controller if not null
        if (currentController != null) {
            currentController.destroyModule();
        }
    }

    public void pause() {
        if (currentController != null) {
            currentController.pause();
        }
    }

    public void resume() {
        if (currentController != null) {
            currentController.resume();
        }
    }

    public void setListener(AppModuleListener listener) {
        this.listener = listener;
    }

    /**
     * The first argument carries a status from this loader or its controllers, not a placement, so
     * this.placement is used for reporting; some statuses become failures, one reports a finished
     * preload as cached, and any other status on a direct load re-enables direct loads.
     */
    @Override
    public void onModuleCompleted(String placement, boolean preload, boolean doNotWarnOnFailure) {
        if (placement.equals("") || placement.equals("")) {
            onFailed(listener, this.placement, placement, preload, doNotWarnOnFailure);
        } else if (placement.equals("")) {
            if (preload) {
                AppModuleControllerBase.onCached(listener, this.placement, doNotWarnOnFailure);
            }
        } else if (placement.equals("")) {
            AppLog.e("", ATNativeAdCollection.unscramble(""));
            onFailed(listener, this.placement, "", preload, doNotWarnOnFailure);
        } else if (!preload) {
            shouldWarn = true;
        }
    }

	@Override
    public void onModuleDisplayed(boolean display) {
        moduleVisible = display;
    }
}
