/*
 * Adapts a partner's interstitial ad to the SDK's flow in two phases: an initialization that is
 * retried a limited number of times, then either an immediate load-and-show or a preload followed
 * by a later show. Each phase starts an AdWorker that polls subclass predicates every 500 ms on a
 * Timer thread until success, failure or timeout. Meanwhile, the subclass call that triggers the
 * work runs on the caller's thread. The flags isPreload, isLastRequestPreload and preloadReady are
 * set across configureRequest and successive requestAd calls, and they decide which phase runs and
 * whether showing is allowed. Partner events come back through onAerServEvent and are re-fired
 * under controllerId, including virtual currency rewards after a completed video.
 */
package com.zalvebex.as.adapter;

import android.text.TextUtils;

import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.AerServEventListener;
import com.zalvebex.as.AerServVirtualCurrency;
import com.zalvebex.as.controller.command.FireEventCommand;
import com.zalvebex.as.controller.listener.AerServEventListenerLocator;
import com.zalvebex.as.utils.AerServLog;

import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public abstract class AbstractCustomInterstitialProvider extends AbstractCustomProvider
						implements AerServEventListener {
	
	private static final String LOG_TAG = AbstractCustomInterstitialProvider.class.getName();
	
	private long timeoutMillis = 6000L;

	/**
	 * Set from the request properties on each configureRequest; true makes requestAd preload
	 * without showing.
	 */
	private boolean isPreload = false;
	/**
	 * Records that the previous requestAd preloaded, so the next non-preload request shows that ad
	 * instead of loading a new one.
	 */
	private boolean isLastRequestPreload = false;
	/**
	 * Gate for showAd: false from a preload's start until that preload succeeds, true otherwise.
	 */
	private boolean preloadReady = true;
	
	private AerServVirtualCurrency virtualCurrency = null;
	
	/**
	 * Both flags are written on the worker's Timer thread and read on the request thread, hence
	 * volatile.
	 */
	private volatile boolean isAdSuccessfullyInitialized = false;
	private volatile boolean isInitializationInProgress = false;
	/**
	 * Initialization attempts left. initAd decrements it, and once it drops below 1
	 * initExistingInstance starts no new attempt, so after five initAd calls of any origin no more
	 * start there.
	 */
	private int remainingInitRetries = 5;
	
	private abstract class AdWorker {
		private long startTime = 0;
		private Timer timer = null;
		
		private void stop() {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		
		protected abstract boolean hasTaskFailed();
		
		protected abstract boolean hasTaskSucceeded();
		
		protected void onTaskFailed() {
		}
		
		protected void onTaskSuccess() {
		}
		
		protected void onTaskTimedOut() {
		}

		protected void start() {
			timer = new Timer();
			startTime = System.currentTimeMillis();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					try {
						// Success is checked before failure and timeout; with the default 6000 ms,
						// the timeout is seen near the 6500 ms tick, the first one whose elapsed
						// time exceeds 6000.
						boolean timedOut = (System.currentTimeMillis() - startTime) > timeoutMillis;
						boolean succeeded = hasTaskSucceeded();
						boolean failed = !succeeded && hasTaskFailed();
						if (succeeded) {
							stop();
							onTaskSuccess();
						} else if (failed) {
							stop();
							onTaskFailed();
						} else if (timedOut) {
							stop();
							onTaskTimedOut();
						}
						
					} catch (Exception ex) {
						AerServLog.e(LOG_TAG, "Exception caught", ex);
					}
				}
			};
			// Callbacks run on the Timer's thread, not on the thread that called initAd,
			// loadAndShowAd or preloadAd.
			timer.scheduleAtFixedRate(task, 0L, 500L);
		}
	}
	
	private void adFailed() {
		try {
			if (providerListener != null) {
				providerListener.onProviderFailure();
			}
		} catch (Exception ex) {
			AerServLog.e(LOG_TAG, "Exception caught", ex);
		}
	}
	
	private void initAd() {
		// The attempt is counted and marked in progress before the worker starts, so a later
		// initExistingInstance skips it while it runs.
		--remainingInitRetries;
		isInitializationInProgress = true;
		AdWorker worker = new AdWorker() {
			@Override
			protected boolean hasTaskFailed() {
				return hasPartnerAdFailedToInitialize();
			}

			@Override
			protected boolean hasTaskSucceeded() {
				return hasPartnerAdInitialized();
			}

			@Override
			protected void onTaskFailed() {
				isInitializationInProgress = false;
				adFailed();
			}

			@Override
			protected void onTaskSuccess() {
				isInitializationInProgress = false;
				isAdSuccessfullyInitialized = true;
			}
			
			@Override
			protected void onTaskTimedOut() {
				// A timed-out initialization is not reported as a failure; it only clears the
				// in-progress flag so a later initExistingInstance can retry while attempts
				// remain.
				isInitializationInProgress = false;
			}		
		};
		worker.start();
		
		try {
			initializePartnerAd();
		} catch (Exception ex) {
			AerServLog.e(LOG_TAG, "Exception caught", ex);
		}
	}
	
	private void loadAndShowAd() {
		// Set true because this path shows right after loading, and showAd would otherwise refuse
		// after an unfinished or failed earlier preload.
		preloadReady = true;
		AdWorker worker = new AdWorker() {
			@Override
			protected boolean hasTaskFailed() {
				return hasPartnerAdFailedToLoad();
			}

			@Override
			protected boolean hasTaskSucceeded() {
				return hasPartnerAdLoaded();
			}

			@Override
			protected void onTaskFailed() {
				AerServLog.v(LOG_TAG, "Partner's ad failed to load");
				adFailed();
			}

			@Override
			protected void onTaskSuccess() {
				AerServLog.v(LOG_TAG, "Partner's ad successfully loaded");
				// Showing happens on the worker's Timer thread, directly after the load is
				// observed.
				showAd();
			}
			
			@Override
			protected void onTaskTimedOut() {
				AerServLog.d(LOG_TAG, "Partner's ad loading timed out after " + timeoutMillis + " millis");
				adFailed();
				terminatePartnerAd();
			}		
		};
		worker.start();
		
		try {
			loadPartnerAd();
		} catch (Exception ex) {
			AerServLog.e(LOG_TAG, "Exception caught", ex);
		}
	}
	
	private void preloadAd() {
		// Blocks showAd until this preload succeeds; failure or timeout leaves it false.
		preloadReady = false;
		AdWorker worker = new AdWorker() {
			@Override
			protected boolean hasTaskFailed() {
				return hasPartnerAdFailedToLoad();
			}

			@Override
			protected boolean hasTaskSucceeded() {
				return hasPartnerAdLoaded();
			}

			@Override
			protected void onTaskFailed() {
				preloadReady = false;
				AerServLog.v(LOG_TAG, "Partner's ad failed to preload");
				adFailed();
			}

			@Override
			protected void onTaskSuccess() {
				preloadReady = true;
				AerServLog.v(LOG_TAG, "Partner's ad successfully preloaded");
				// Only readiness is announced here; showing waits for a later non-preload
				// requestAd.
				AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.PRELOAD_READY);
			}
			
			@Override
			protected void onTaskTimedOut() {
				AerServLog.d(LOG_TAG, "Partner's ad preloading timed out after " + timeoutMillis + " millis");
				adFailed();
				terminatePartnerAd();
			}		
		};
		worker.start();
		
		try {
			loadPartnerAd();
		} catch (Exception ex) {
			AerServLog.e(LOG_TAG, "Exception caught", ex);
		}
	}
	
	private void showAd() {
		// A show requested while a preload is still pending or has failed is dropped, not queued.
		if (!preloadReady) {
			AerServLog.v(LOG_TAG, "Trying to show ad before preload is ready.  Ignoring request.");
			return;
		}
		
		try {
			showPartnerAd();
		} catch (Exception ex) {
			AerServLog.e(LOG_TAG, "Exception caught", ex);
		}
	}
		
	protected AbstractCustomInterstitialProvider(String partnerName, long timeoutMillis) {
		super("AS" + partnerName);
		this.timeoutMillis = (timeoutMillis <= 0) ? 6000L : timeoutMillis;		
	}
	
	@Override
	protected void configureRequest(Properties requestProperties) {
		super.configureRequest(requestProperties);
		// Anything but Boolean.TRUE, including a missing key or the string "true", counts as not
		// preloading.
		this.isPreload = Boolean.TRUE.equals(requestProperties.get("isPreload"));
		try {
			// An IllegalArgumentException from the lookup leaves virtualCurrency at its earlier
			// value, which is null on first use.
			this.virtualCurrency = getProviderAd().getVirtualCurrency();
		} catch (IllegalArgumentException ex) {
		}
	}
	
	/*
	 * Returns whether the partner has failed to initialize its ad
	 */
	protected abstract boolean hasPartnerAdFailedToInitialize();

	/*
	 * Returns whether the partner has failed to load its ad
	 */
	protected abstract boolean hasPartnerAdFailedToLoad();
	
	/*
	 * Returns whether the partner has initialized its ad
	 */
	protected abstract boolean hasPartnerAdInitialized();
	
	/*
	 * Returns whether the partner has loaded its ad
	 */
	protected abstract boolean hasPartnerAdLoaded();

	@Override
	protected void initExistingInstance(Properties requestProperties) {
		configureRequest(requestProperties);
		
		// Initialization is skipped when this adapter recorded success or the subclass reports the
		// partner already initialized; otherwise retries and progress decide.
		if (!isAdSuccessfullyInitialized && !hasPartnerAdInitialized()) {
			if (remainingInitRetries < 1) {
				AerServLog.v(LOG_TAG, "Skipping partner ad initialization because the number of retries has exceeded");
			} else if (isInitializationInProgress) {
				AerServLog.v(LOG_TAG, "Skipping partner ad initialization because initialization is currently in progress");
			} else {
				initAd();
			}
		}
	}
	
	@Override
	protected void initNewInstance(Properties requestProperties) throws JSONException {
		configureRequest(requestProperties);
		// New instances always start an attempt, without checking the remaining retries or an
		// attempt in progress.
		initAd();
	}
	
	/*
	 * Initialize the partner's ad.
	 */
	protected abstract void initializePartnerAd() throws JSONException;
	
	/*
	 * Load the partner's ad. 
	 */
	protected abstract void loadPartnerAd();
	
	@Override
	public void onAerServEvent(AerServEvent event, List<Object> objectList) {
		try {
			switch (event) {
			case AD_LOADED:
			case AD_FAILED:
				// ignored
				break;
			case AD_IMPRESSION:
				// we treat AD_IMPRESSION as equivalent to AD_LOADED
				AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.AD_LOADED);
				AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.AD_IMPRESSION);
				break;
			case AD_CLICKED:
				// if partner does not provide ad clicked, then this will be silently ignored
				AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.AD_CLICKED);
				break;
			case AD_DISMISSED:
				// we treat AD_DISMISSED as equivalent to AD_COMPLETED, since this event indicates that the ad has closed
				AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.AD_COMPLETED);
				AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.AD_DISMISSED);
				if (providerListener != null) {
					providerListener.onProviderFinished();
				}
				break;
			case VIDEO_START:
				// when video starts
				AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.VIDEO_START);
				break;
			case VIDEO_COMPLETED:
				// if partner does not provide video completed, then this will be silently ignored
				AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.VIDEO_COMPLETED);
				// Rewards apply only when configureRequest found a virtual currency and it is
				// enabled.
				if (virtualCurrency == null || !virtualCurrency.isEnabled()) {
					break;
				}
				final String eventUrl = virtualCurrency.getEventUrl();
				// A null or empty event URL skips the server call, but VC_REWARDED still fires
				// with the currency object attached.
				if (!TextUtils.isEmpty(eventUrl)) {
					FireEventCommand command = new FireEventCommand(eventUrl);
					command.execute();
				}
				AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.VC_REWARDED, virtualCurrency);
				break;
			default:
				AerServLog.d(LOG_TAG, "Our adapter currently does not handle event " + event.name() + ".  It will be ignored.");
				break;
			}
		} catch (Exception ex) {
			AerServLog.e(LOG_TAG, "Exception caught", ex);
		}
	}
	
	/*
	 * For use by subclass in situations where our partner can receive an ad event that maps to 
	 * what we are already receiving from a different event from them.
	 */
	protected void onUnsupportedPartnerEvent(String partnerEventName) {
		try {
			AerServLog.i(LOG_TAG, "The following ad event by our partner cannot be mapped to AerServ ad events and will be ignored: " + partnerEventName);
		} catch (Exception ex) {
			AerServLog.e(LOG_TAG, "Exception caught", ex);
		}
	}
	
	@Override
	public void requestAd() {
		// There are three cases. A request with no preload now and none before loads and shows at
		// once. A preload request only preloads and marks it. A plain request after a preload
		// shows the preloaded ad. Example: isPreload true then false gives preloadAd then showAd.
		// Only the first two report an attempt to providerListener.
		if (!isPreload && !isLastRequestPreload) {
			loadAndShowAd();
			isLastRequestPreload = false;
			if (providerListener != null) {
				providerListener.onProviderAttempt();
			}
		} else if (isPreload){
			preloadAd();
			isLastRequestPreload = true;
			if (providerListener != null) {
				providerListener.onProviderAttempt();
			}
		} else if (isLastRequestPreload) {
			// If that preload has not succeeded, showAd ignores the request, and the flag is still
			// reset, so the next plain request loads anew.
			showAd();
			isLastRequestPreload = false;
		}
	}
	
	/*
	 * Show the partner's ad
	 */
	protected abstract void showPartnerAd();
	
	/*
	 * Terminate the partner ad's loading and/or showing
	 */
	protected abstract void terminatePartnerAd();
}
