/*
 * Starts a client session when a response carries a non-empty session ID. It stores the ID for
 * later requests, tells push notifications, may disable ad autoload, and schedules a delayed
 * ad-body request on the given Handler. The collection calls onPostHandle only after
 * handleResponse returned true, so the listener and debug notices and the default zone load happen
 * only for responses that started a session. Autoload stays on unless the response sets
 * disableAutoload to true.
 */
package com.zalvebex.api.handlers;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.zalvebex.FuseDebug;
import com.zalvebex.FuseSDKListener;
import com.zalvebex.ads.AdManager;
import com.zalvebex.ads.loading.LoadReason;
import com.zalvebex.api.API;
import com.zalvebex.api.RequestBuilder;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;
import com.zalvebex.push.PushNotificationManager;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.OrientationProvider;
import com.zalvebex.util.StringUtil;
import com.zalvebex.util.TimezoneInfo;

/**
 * Sets the session ID in the request builder.
 * Enabled automatic ad loading once initializated.
 */
public class NewSessionHandler implements ResponseHandler {

  /**
   * 30 * 1000 = 30000 ms, that is 30 seconds, used when the response gives no autoFetchAdsDelay.
   */
  public static final int DEFAULT_FETCH_AD_BODIES_DELAY_MS = 30 * 1000;

  @NonNull
  private final RequestBuilder mRequestBuilder;

  @NonNull
  private final FuseSDKListener mListener;

  @NonNull
  private final API mApi;

  @NonNull
  private final DeviceInfo mDeviceInfo;

  @NonNull
  private final OrientationProvider mOrientationProvider;

  @NonNull
  private final TimezoneInfo mTimezoneInfo;

  @NonNull
  private final Handler mHandler;

  @NonNull
  private final FuseDebug mFuseDebug;

  @NonNull
  private final PushNotificationManager mPushNotificationManager;

  @NonNull
  private final AdManager mAdManager;

  public NewSessionHandler(@NonNull final RequestBuilder requestBuilder, @NonNull final FuseSDKListener listener,
        @NonNull final API api, @NonNull final DeviceInfo deviceInfo, @NonNull final OrientationProvider orientationProvider,
        @NonNull final TimezoneInfo timezoneInfo, @NonNull final Handler mainHandler, @NonNull final FuseDebug fuseDebug,
        @NonNull final PushNotificationManager pushNotificationManager, @NonNull final AdManager adManager) {
    mRequestBuilder = requestBuilder;
    mListener = listener;
    mApi = api;
    mDeviceInfo = deviceInfo;
    mOrientationProvider = orientationProvider;
    mTimezoneInfo = timezoneInfo;
    mHandler = mainHandler;
    mFuseDebug = fuseDebug;
    mPushNotificationManager = pushNotificationManager;
    mAdManager = adManager;
  }

  @Override
  public boolean handleResponse(@NonNull Response response) {
    boolean handled = false;

    // A null or empty session ID means no new session, so nothing is set or scheduled and the
    // response counts as not handled.
    if (!StringUtil.isNullOrEmpty(response.sessionID)) {
      mRequestBuilder.setSessionID(response.sessionID);
      mPushNotificationManager.onSessionStarted();
      // The null check comes first because disableAutoload is a Boolean, and unboxing null would
      // throw.
      if (response.disableAutoload != null && response.disableAutoload) {
        mAdManager.disableAutoLoad();
      }

      // set a timer to fetch ads in a little bit
      int delay = response.autoFetchAdsDelay != null ? response.autoFetchAdsDelay : DEFAULT_FETCH_AD_BODIES_DELAY_MS;
      // The delay is in milliseconds for postDelayed and comes from the response, falling back to
      // 30000 when absent; a value of 5000 fires the request after 5 seconds.
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // Orientation, timezone and window size are read when the runnable fires, not when it
          // was scheduled, so they describe the device at that later moment.
          int currentOrientation = mOrientationProvider.getOrientation();
          String timeZoneAbbreviation = mTimezoneInfo.getTimezoneAbbreviation();
          String timeZoneOffset = String.valueOf(mTimezoneInfo.getTimezoneOffset());
          DeviceInfo.Rect visibleSize = mDeviceInfo.getVisibleWindowSize();

          mApi.requestAdBodies(
                  currentOrientation,
                  timeZoneAbbreviation,
                  timeZoneOffset,
                  visibleSize.height,
                  visibleSize.width,
                  visibleSize.top,
                  visibleSize.bottom,
                  mDeviceInfo.isConnectedToWifi(),
                  null);
        }
      }, delay);

      handled = true;
    }

    return handled;
  }

  @Override
  public void onPostHandle(@NonNull Response response) {
    mListener.sessionStartReceived();
    mFuseDebug.setSessionStarted();

    // Null counts as not disabled, so the Default zone loads unless the response explicitly
    // disables autoload.
    if (response.disableAutoload == null || !response.disableAutoload) {
      mAdManager.loadZone("Default", LoadReason.Other);
    }
  }
}
