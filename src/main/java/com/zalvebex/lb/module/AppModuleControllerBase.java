package com.zalvebex.lb.module;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;

import com.zalvebex.lb.BuildConfig;
import com.zalvebex.lb.listener.AppModuleControllerListener;
import com.zalvebex.lb.listener.AppModuleListener;
import com.zalvebex.lb.request.AppRequest;
import com.zalvebex.lb.track.AppTracker;
import com.zalvebex.lb.util.AppDeviceParamaters;
import com.zalvebex.lb.util.AppLog;

import java.util.HashMap;

// an abstract implementation of a module controller - a class managing the lifecycle of a module, such as loading, state changes, and listener notifications
public abstract class AppModuleControllerBase implements AppModuleControllerListener {
	protected static AppModuleListener globalListener = null;
	protected Activity activity = null;
	protected Handler handler;
	protected boolean moduleToCacheRequest = false;
	protected boolean cached = false;
	protected boolean failed = false; // set once the module has failed
	protected static String placementId;
	protected AppAd ad;
	protected boolean closed = false;
	protected boolean loaded = false;
	
	protected static HashMap<String, Long> cacheTimes = new HashMap<String, Long>();
	protected static HashMap<String, Long> loadedTimes = new HashMap<String, Long>();
	
	// get the number of seconds between the last cache and the last load of the key, or zero if either is missing or the load is not later
	public static long getLastCacheToDisplayTime(String moduleKey) {
		Long cacheTime = cacheTimes.get(moduleKey);
		Long loadedTime = loadedTimes.get(moduleKey);
		if (cacheTime != null && loadedTime != null && loadedTime.longValue() > cacheTime.longValue()) {
			long milliseconds = (loadedTime.longValue()-cacheTime.longValue());
			long seconds = milliseconds / 1000;
			return seconds;
		} else {
			return 0;
		}
	}
	
	// records the cache time and notifies the listener unless the flag is set
	public static void onCached(AppModuleListener moduleListener, String moduleName, boolean reset) {
		cacheTimes.put(moduleName, System.currentTimeMillis());
		AppLog.ui(BuildConfig.decodeString("")+moduleName+AppDeviceParamaters.decode(""));
		if (moduleListener != null && !reset) moduleListener.onModuleCached(moduleName);
	}
	// records the load time and notifies the listener
	public static void onLoaded(AppModuleListener moduleListener, String moduleName) {
		loadedTimes.put(moduleName, System.currentTimeMillis());
		AppLog.ui(BuildConfig.decodeString("")+moduleName+AppDeviceParamaters.decode(""));
		if (moduleListener != null) moduleListener.onModuleLoaded(moduleName);
	}
	// triggers a server side call to track an ad request or view
	public static void trackUrl(String urlStr) {
		AppRequest.AppTrackTask track = new AppRequest.AppTrackTask();
		AppRequest.launchTask(track, urlStr);
	}
	// creates layout parameters for the module's view as it is laid out in its container
	public ViewGroup.LayoutParams createLayoutParams(int width, int height, int marginX, int marginY) {
		ViewGroup.MarginLayoutParams paramsBase = new ViewGroup.MarginLayoutParams(width, height);
		paramsBase.setMargins(marginX, marginY, 0, 0);
		return paramsBase;
	}
	// destroys the module
	public abstract void destroyModule();
	// returns whether the module failed
	@Override
	public boolean isModuleFailed() {
		return failed;
	}
	// loads the module
	public abstract void loadingModule(Context context, String moduleName, AppAd ad);
	// marks the module as failed and reports the failure
	@Override
	public void onAppModuleFailed(String moduleName) {
		failed = true;
		AppModuleLoader.onFailed(globalListener, placementId, moduleName, false, false);
	}
	// handles when the module has been clicked and notifies listeners
	public void onClicked(final AppModuleListener moduleListener, String moduleName, final String trackClickURL) {
		AppLog.ui(BuildConfig.decodeString("")+moduleName+AppDeviceParamaters.decode(""));
		// if the module is not closed within 15 seconds of the click, destroy it and open the click URL
		if (activity != null && handler != null && trackClickURL != null) {
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					AppLog.i("", BuildConfig.decodeString("")+closed);
					if (!closed) {
						destroyModule();
						AppModuleLoader.openExternalURL(activity, trackClickURL);
					}
				}
			}, 15000L);
		}
		if (moduleListener != null) moduleListener.onModuleClicked(moduleName);
	}
	// handles when the module has been closed and notifies listeners
	public void onClosed(AppModuleListener moduleListener, String key) {
		closed = true;
		if (activity != null && handler != null)
			handler.removeCallbacksAndMessages(null);
		AppLog.ui(BuildConfig.decodeString("")+key+AppDeviceParamaters.decode(""));
		if (AppTracker.autoCacheEnabled() && activity != null) {
			AppTracker.loadModuleToCache(activity.getApplicationContext(), key, null, AppTracker.autoCacheEnabled());
		}
		if (activity != null) activity = null;
		if (moduleListener != null) moduleListener.onModuleClosed(key);
	}
	// activity was paused;  lifecycle callback
	public void pause() {	
	}
	// activity was resumed;  lifecycle callback
	public void resume() {
	}
	// sets the listener notified of module events
	public abstract void setListener(AppModuleListener listener);
	// sets the module-to-cache request flag
	public void setModuleToCacheRequest(boolean b) {
		moduleToCacheRequest = b;
	}
}
