/*
 * Builds and wires the SDK's object graph in its constructor, and starts sessions. The constructor
 * creates storage and device helpers, then a request pipeline: a request queue, an XML
 * ResponseParser with its component parsers, and a ResponseHandlerCollection. These go into a
 * RequestBuilder and an API, which are shared with the ad, analytics, login, notification and
 * lifecycle components along with one listener wrapper. Response handlers are added to the
 * collection only at the end, because several of them take components built later. startSession
 * collects device and location data, blanks privacy-related fields for opted-out users, and sends
 * the start request once the advertising id lookup finishes.
 */
package com.zalvebex;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.zalvebex.ads.AdAdapterCollection;
import com.zalvebex.ads.AdDisplayHandler;
import com.zalvebex.ads.AdDisplayRequest;
import com.zalvebex.ads.AdManager;
import com.zalvebex.ads.AdZoneCollection;
import com.zalvebex.ads.DialogFactory;
import com.zalvebex.ads.MRaidInterstitialFactory;
import com.zalvebex.ads.PostRollFactory;
import com.zalvebex.ads.PrerollFactory;
import com.zalvebex.ads.loading.AdLoader;
import com.zalvebex.ads.loading.AdZoneLoaderTask;
import com.zalvebex.ads.loading.PrioritizedLoadReasonQueue;
import com.zalvebex.ads.util.AdAdapterFactory;
import com.zalvebex.analytics.AnalyticsEventManager;
import com.zalvebex.analytics.GameProgressManager;
import com.zalvebex.analytics.ServerTimeManager;
import com.zalvebex.analytics.UserInfoManager;
import com.zalvebex.api.API;
import com.zalvebex.api.APIBase;
import com.zalvebex.api.RequestBuilder;
import com.zalvebex.api.ResponseBuilder;
import com.zalvebex.api.ResponseHandler;
import com.zalvebex.api.ResponseHandlerCollection;
import com.zalvebex.api.handlers.ActionBlockHandler;
import com.zalvebex.api.handlers.AdAdapterHandler;
import com.zalvebex.api.handlers.AdZoneHandler;
import com.zalvebex.api.handlers.DNSHandler;
import com.zalvebex.api.handlers.GameConfigHandler;
import com.zalvebex.api.handlers.InAppNotificationHandler;
import com.zalvebex.api.handlers.NewSessionHandler;
import com.zalvebex.api.handlers.RTATimingReporter;
import com.zalvebex.api.handlers.UpdateAvailableHandler;
import com.zalvebex.api.handlers.VastExpiryHandler;
import com.zalvebex.api.parser.ResponseParser;
import com.zalvebex.api.parser.components.APIParser;
import com.zalvebex.api.parser.components.AccountParser;
import com.zalvebex.api.parser.components.ActionsConfigParser;
import com.zalvebex.api.parser.components.AdAdapterParametersParser;
import com.zalvebex.api.parser.components.AdProviderParser;
import com.zalvebex.api.parser.components.DNSParser;
import com.zalvebex.api.parser.components.FriendActionParser;
import com.zalvebex.api.parser.components.FriendsParser;
import com.zalvebex.api.parser.components.GameConfigParser;
import com.zalvebex.api.parser.components.GameDataParser;
import com.zalvebex.api.parser.components.MessagesParser;
import com.zalvebex.api.parser.components.OffersParser;
import com.zalvebex.api.parser.components.RegisterIapParser;
import com.zalvebex.api.parser.components.RewardParser;
import com.zalvebex.api.parser.components.RootAttributesParser;
import com.zalvebex.api.parser.components.SessionIDParser;
import com.zalvebex.api.parser.components.UTCTimeParser;
import com.zalvebex.api.parser.components.VastConfigParser;
import com.zalvebex.api.parser.components.ZoneConfigParser;
import com.zalvebex.data.APIVersion;
import com.zalvebex.data.PlayServicesAdvertisingIdTask;
import com.zalvebex.events.CustomEventManager;
import com.zalvebex.gameconfig.GameConfigManager;
import com.zalvebex.gameconfig.GameDataManager;
import com.zalvebex.location.LocationService;
import com.zalvebex.login.FriendsListManager;
import com.zalvebex.login.LoginManager;
import com.zalvebex.notifications.NotificationManager;
import com.zalvebex.push.PushNotificationManager;
import com.zalvebex.util.DebugSettings;
import com.zalvebex.util.DeviceInfo;
import com.zalvebex.util.InAppBillingConnection;
import com.zalvebex.util.OrientationProvider;
import com.zalvebex.util.PersistentStorage;
import com.zalvebex.util.Provider;
import com.zalvebex.util.TimestampProvider;
import com.zalvebex.util.TimezoneInfo;
import com.mopub.volley.RequestQueue;
import com.mopub.volley.toolbox.Volley;

import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

public class FuseCore {
    /**
     * Platform string used when the constructor's platform argument is null.
     */
    public static final String DEFAULT_PLATFORM = "native-android"; //$NON-NLS-1$
    
    private boolean internalLoggingChecked = false;
    @NonNull
    private final FuseSDKListenerWrapper mListener;
    @NonNull
    private final DebugSettings mDebugSettings;
    /**
     * Holds the caller's map itself when one is given, so later changes the caller makes to it are
     * visible here; otherwise it holds a new empty map.
     */
    @NonNull
    final HashMap<String, String> mOptions;
    @NonNull
    final LoginManager mLoginManager;
    @NonNull
    final FriendsListManager mFriendsListManager;
    @NonNull
    final CustomEventManager mCustomEventManager;
    @NonNull
    final UserInfoManager mUserInfoManager;
    @NonNull
    final GameConfigManager mGameConfigManager;
    @NonNull
    final GameDataManager mGameDataManager;
    @NonNull
    final GameProgressManager mGameProgressManager;
    @NonNull
    final PushNotificationManager mPushManager;
    @NonNull
    final ServerTimeManager mServerTimeManager;
    @NonNull
    final AnalyticsEventManager mAnalyticsEventManager;
    @NonNull
    final AdAdapterCollection mAdAdapterCollection;
    @NonNull
    final AdZoneCollection mAdZoneCollection;
    @NonNull
    final NotificationManager mNotificationManager;
    @NonNull
    final DeviceInfo mDeviceInfo;

    @NonNull
    private final API mApi;

    @NonNull
    private final RequestBuilder mRequestBuilder;

    @NonNull 
    private final APIVersion mSdkVersion;
    
    @NonNull
    private final LocationService mLocationService;
    
    @NonNull
    private final TimezoneInfo mTimezoneInfo;
    
    @NonNull
    private final PersistentStorage mPersistentStorage;
    @NonNull
    private final OrientationProvider mOrientationProvider;
    @NonNull
    private final AdLoader mAdLoader;
    @NonNull
    final AdManager mAdManager;
    
    private final TimestampProvider mTimestampProvider;
    
    @NonNull
    private final ActivityMonitor mActivityMonitor;
    @NonNull
    private final InAppBillingConnection mInAppBillingConnection;
    @NonNull
    private final ActivityProvider mActivityProvider;
    @NonNull
    private final FuseDebug mFuseDebug;
    
    /**
     * Reads many fields, so it may run only after all of them are assigned, and the constructor
     * calls it as its last step. The server time manager is registered directly as a handler, and
     * NewSessionHandler receives its own Handler bound to the main looper.
     */
    @NonNull 
    private ResponseHandler[] createResponseHandlers() {
        return new ResponseHandler[] {
            new AdAdapterHandler(mAdAdapterCollection, mAdLoader),
            new AdZoneHandler(mAdZoneCollection),
            new GameConfigHandler(mGameConfigManager),
            new InAppNotificationHandler(mNotificationManager),
            new NewSessionHandler(mRequestBuilder, mListener, mApi, mDeviceInfo, mOrientationProvider, mTimezoneInfo, new Handler(Looper.getMainLooper()), mFuseDebug, mPushManager, mAdManager),
            new UpdateAvailableHandler(mSdkVersion),
            mServerTimeManager,
            new DNSHandler(mRequestBuilder),
            new RTATimingReporter(mApi),
            new ActionBlockHandler(mApi),
            new VastExpiryHandler(mActivityProvider)
        };
    }

    /**
     * Builds every component parser around one XPath instance, which all of them share.
     */
    @NonNull
    private ResponseParser.Component[] createResponseParserComponents() {
        
        final XPathFactory xPathFactory = XPathFactory.newInstance();
        final XPath xPath = xPathFactory.newXPath();
        
        return new ResponseParser.Component[] {
            new AccountParser(xPath),
            new AdAdapterParametersParser(xPath),
            new AdProviderParser(xPath),
            new APIParser(xPath),
            new GameConfigParser(xPath),
            new MessagesParser(xPath),
            new GameDataParser(xPath),
            new FriendActionParser(xPath),
            new FriendsParser(xPath),
            new RegisterIapParser(xPath),
            new OffersParser(xPath),
            new RewardParser(xPath),
            new SessionIDParser(xPath),
            new UTCTimeParser(xPath),
            new ZoneConfigParser(xPath),
            new ActionsConfigParser(xPath),
            new RootAttributesParser(xPath),
            new DNSParser(xPath),
            new VastConfigParser(xPath)};
    }
    
    /**
     * Sets up all the SDK components and wires them together.
     * 
     * @param activity
     *            current activity, should support onResume/onPause life cycle.
     * @param extOptions
     *            extra options; an empty map is used when null.
     * 
     * @throws ParserConfigurationException
     *             if initial xml element builder creation fails
     */
    public FuseCore(@NonNull Activity activity, 
                   @NonNull String gameId,
                   @Nullable String platform,
                   @Nullable HashMap<String, String> extOptions, 
                   @Nullable FuseSDKListener listener) throws ParserConfigurationException {
        mOptions = (extOptions == null) ? new HashMap<String, String>() : extOptions;
        mActivityProvider = new ActivityProvider(activity);
        mOrientationProvider = new OrientationProvider(activity);
        mTimestampProvider = new TimestampProvider();
        mListener = new FuseSDKListenerWrapper();
        mListener.setListener(listener);
        // Debug settings are read from the app's files directory; below, they decide whether
        // requests go to the staging server or the production server.
        mDebugSettings = new DebugSettings(activity.getFilesDir());
        mPersistentStorage = new PersistentStorage(activity);
        mTimezoneInfo = new TimezoneInfo();
        mLocationService = new LocationService();
        mDeviceInfo = new DeviceInfo(activity, mPersistentStorage, mActivityProvider);
        // The version object goes to the RequestBuilder and to UpdateAvailableHandler; the build
        // number is passed only to the RequestBuilder.
        mSdkVersion = new APIVersion("2.6.1");
        final String sdkBuild = String.valueOf(261);

        final String currentPlatform = (platform != null) ? platform : DEFAULT_PLATFORM;
        final String userAgent = mDeviceInfo.getUserAgent();
        // Increments the stored play counter on every construction. With no stored value the
        // default 0 gives 1, and a stored 4 gives 5. The new count is written back and passed to
        // the notification and game progress managers.
        final int playCount = mPersistentStorage.getInt(PersistentStorage.PLAY_NUMBER, 0) + 1;
        mPersistentStorage.setValue(PersistentStorage.PLAY_NUMBER, playCount);

        RequestQueue requestQueue = Volley.newRequestQueue(activity);
        // If no document builder can be made, this throws ParserConfigurationException out of the
        // constructor, and nothing after this point is built.
        DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // Each get returns a new ResponseBuilder, so the parser never receives the same builder
        // twice.
        Provider<ResponseBuilder> builderFactory = new Provider<ResponseBuilder>() {
            @Override
            public ResponseBuilder get() {
                return new ResponseBuilder();
            }
        };
        ResponseParser responseParser = new ResponseParser(documentBuilder, builderFactory);
        responseParser.addComponents(createResponseParserComponents());
        // Handed to the RequestBuilder while still empty; its handlers are added at the end of the
        // constructor.
        ResponseHandlerCollection responseHandlerCollection = new ResponseHandlerCollection();
        
        // SSL stays on unless the app's manifest meta-data sets com.zalvebex.usessl to false; a
        // missing key also defaults to true.
        String protocol = "https";
        // If the package lookup fails, the exception is ignored and https is kept.
        try {
            final PackageManager packageManager = activity.getPackageManager();
            final ApplicationInfo appInfo = packageManager.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle metaData = appInfo.metaData;
            // metaData is null when the manifest declares no meta-data
            if (metaData != null && !metaData.getBoolean("com.zalvebex.usessl", true)) {
                protocol = "http";
                Log.i("FuseAPI", "SSL has been disabled");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // ignored
        }
        
        // The server follows the debug settings: Staging when they ask for it, Production
        // otherwise.
        mRequestBuilder = new RequestBuilder(gameId, mDeviceInfo.getGameVersion(), null, mDeviceInfo.getMacAddress(),
                mDeviceInfo.getDeviceIdentifier(), true, mSdkVersion.toString(), 
                sdkBuild, currentPlatform, userAgent, protocol, mDebugSettings.shouldUseStaging() ? RequestBuilder.Server.Staging : RequestBuilder.Server.Production, 
                responseParser, responseHandlerCollection);
        // The API gets a Handler on the main looper and a new ActionBlocker; most components
        // created after this line share this one instance.
        mApi = new API(activity, requestQueue, mRequestBuilder, new Handler(Looper.getMainLooper()), new APIBase.ActionBlocker());
        mNotificationManager = new NotificationManager(playCount, mPersistentStorage, mApi, mActivityProvider, mListener);
        mInAppBillingConnection = new InAppBillingConnection();
        // The billing connection is opened before the adapter factory that receives it is built.
        mInAppBillingConnection.initConnection(activity);
        mAdZoneCollection = new AdZoneCollection();
        AdAdapterFactory adAdapterFactory = new AdAdapterFactory(mActivityProvider, mInAppBillingConnection);
        mAdAdapterCollection = new AdAdapterCollection(adAdapterFactory);
        // Constructing the monitor registers it for the application's activity lifecycle
        // callbacks, so suspend and resume tracking starts here. It shares the same
        // ActivityProvider, which it updates on every resume.
        mActivityMonitor = new ActivityMonitor(activity, mActivityProvider, mApi, mDeviceInfo, mLocationService, mAdAdapterCollection);
        mAdLoader = new AdLoader(mAdAdapterCollection, new AdZoneLoaderTask.Factory(), new PrioritizedLoadReasonQueue());
        
        // One MRaidInterstitialFactory and one DialogFactory are shared by the preroll and
        // postroll factories. Both of those feed the display request factory that AdDisplayHandler
        // uses.
        MRaidInterstitialFactory mRaidInterstitialFactory = new MRaidInterstitialFactory();
        DialogFactory dialogFactory = new DialogFactory();
        PrerollFactory prerollFactory = new PrerollFactory(mRaidInterstitialFactory, dialogFactory);
        PostRollFactory postRollFactory = new PostRollFactory(mRaidInterstitialFactory, dialogFactory);
        AdDisplayRequest.Factory adDisplayRequestFactory = new AdDisplayRequest.Factory(prerollFactory, postRollFactory);
        AdDisplayHandler adDisplayHandler = new AdDisplayHandler(activity, mAdAdapterCollection, adDisplayRequestFactory, mTimestampProvider);
        
        // AdManager combines the zone and adapter collections, the loader and the display handler
        // with device, orientation and timezone data, the listener and the API.
        mAdManager = new AdManager(mAdZoneCollection, mAdAdapterCollection, mAdLoader, adDisplayHandler, mDeviceInfo, mOrientationProvider, mTimezoneInfo, mListener, mApi);

        mLoginManager = new LoginManager(mApi, mListener);
        mFriendsListManager = new FriendsListManager(mApi, mListener);
        mCustomEventManager = new CustomEventManager(mApi);
        mUserInfoManager = new UserInfoManager(mApi, mPersistentStorage);
        
        mGameConfigManager = new GameConfigManager();
        mGameDataManager = new GameDataManager(mApi, mListener);
        mGameProgressManager = new GameProgressManager(playCount, mApi);
        // Obtained from the static init method rather than from a constructor.
        mPushManager = PushNotificationManager.init(mApi, mPersistentStorage, mActivityProvider, mDeviceInfo, mListener);
        mServerTimeManager = new ServerTimeManager(mApi, mListener);
        mFuseDebug = new FuseDebug(mAdAdapterCollection, mAdZoneCollection);
        mAnalyticsEventManager = new AnalyticsEventManager(mApi, mListener);
        
        // UserInfoManager needs the API when it is constructed, so the API receives it afterwards
        // through a setter instead of in its own constructor.
        mApi.setUserInfoManager(mUserInfoManager);

        // Runs last because the handlers take components created above; for example,
        // NewSessionHandler takes the ad manager, the push manager and the debug object.
        responseHandlerCollection.addHandlers(createResponseHandlers());
    }

    /**
     * False while the RequestBuilder has no session id.
     */
    public boolean isSessionStarted() {
        return mRequestBuilder.getSessionID() != null;
    }

    /**
     * Swaps only the delegate inside the wrapper. Every component was given the wrapper itself, so
     * all of them see the new listener without being rebuilt.
     */
    public void setGameDataListener(@Nullable GameDataListener listener) {
        mListener.setGameDataListener(listener);
    }
    
    public void setListener(@Nullable FuseSDKListener listener) {
        mListener.setListener(listener);
    }

    public void startSession(Activity activity) {
        // The opt-out flag is read once here; every privacy-related value below is null when it is
        // set.
        final boolean isUserOptedOut = mUserInfoManager.getOptOut();
        
        final String deviceName = isUserOptedOut ? null : mDeviceInfo.getDeviceName();
        final String deviceModel = isUserOptedOut ? null : mDeviceInfo.getDeviceModel();
        final String deviceSDK = isUserOptedOut ? null : mDeviceInfo.getDeviceSDKLevel();
        final String deviceHardwareName = isUserOptedOut ? null : mDeviceInfo.getDeviceHardwareName();
        final String localeCountry = isUserOptedOut ? null : mDeviceInfo.getLocaleCountry();
        final String localeLanguage = isUserOptedOut ? null : mDeviceInfo.getLocaleLanguage();
        // Orientation, window size, Wi-Fi state, screen scale, bundle name and Android id are sent
        // whether or not the user opted out.
        final int orientation = mOrientationProvider.getOrientation();
        final String timezone = isUserOptedOut ? null : mTimezoneInfo.getTimezoneAbbreviation();
        final String timezoneOffset = isUserOptedOut ? null : String.valueOf(mTimezoneInfo.getTimezoneOffset());
        
        final DeviceInfo.Rect visibleWindowSize = mDeviceInfo.getVisibleWindowSize();
        final boolean connectedToWifi = mDeviceInfo.isConnectedToWifi();
        
        final Location location = mLocationService.getRawLastKnownLocation(activity);
        
        // Coordinates are boxed Doubles and stay null both when the user opted out and when no
        // location is known. The resume path in ActivityMonitor sends zeros instead.
        final Double latitude = isUserOptedOut ? null : (location != null) ? location.getLatitude() : null;
        final Double longitude = isUserOptedOut ? null : (location != null) ? location.getLongitude() : null;
        final Double accuracy = isUserOptedOut ? null : (location != null) ? (double) location.getAccuracy() : null;
        
        final double screenScale = mDeviceInfo.getScreenScale();
        // Fixed values on every call: testing and connectedToBoue are false and there is no
        // campaign id. The carrier is an empty string, or null for an opted-out user.
        final boolean testing = false;
        final boolean connectedToBoue = false;
        final String connectionCarrier = isUserOptedOut ? null : "";
        final String campaignID = null;
        final String applicationBundle = mDeviceInfo.getApplicationBundleName();
        final String androidId = mDeviceInfo.getAndroidID();
        
        // Everything above is captured as final locals at call time, so the request reports the
        // device state when startSession was called, not when the advertising id lookup finishes.
        new PlayServicesAdvertisingIdTask(activity) {
            // Holds the same instance as FuseCore.this, kept in a field of the anonymous task.
            private FuseCore mFuseCore = FuseCore.this;
            
            protected void onPostExecute(String advertisingID) {
                
                // The advertising id is stored on the request builder before the start call is
                // issued.
                mFuseCore.mRequestBuilder.setAdvertisingId(advertisingID);
                
                // Window values are passed as height, width, top, bottom, matching the order of
                // the API method's parameters.
                mFuseCore.mApi.startSession(
                        deviceName,
                        deviceModel,
                        deviceSDK,
                        deviceHardwareName,
                        localeCountry,
                        localeLanguage,
                        orientation,
                        timezone,
                        timezoneOffset,
                        
                        visibleWindowSize.height,
                        visibleWindowSize.width,
                        visibleWindowSize.top,
                        visibleWindowSize.bottom,
                        connectedToWifi,
                        
                        connectedToBoue,
                        testing,
                        
                        latitude, 
                        longitude, 
                        accuracy,
                        
                        screenScale,
                        
                        isUserOptedOut,
                        
                        connectionCarrier,
                        applicationBundle, 
                        androidId, 
                        campaignID);
            }
        }.execute();
    }
}
