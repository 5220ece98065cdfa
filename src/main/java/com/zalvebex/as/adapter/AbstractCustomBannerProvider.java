/*
 * Adapts a partner's banner ad to the SDK's event flow. configureRequest takes the ViewGroup the
 * banner goes into from the request properties, and requestAd starts a polling worker before
 * asking the subclass to load. The worker checks the subclass's loaded and failed predicates every
 * 500 ms. It turns the first outcome into AD_LOADED plus AD_IMPRESSION, a provider failure, or a
 * timeout that also terminates the partner ad. Partner callbacks arriving through onAerServEvent
 * are re-fired as clicks and dismissals under the same controller id.
 */
package com.zalvebex.as.adapter;

import android.view.ViewGroup;

import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.AerServEventListener;
import com.zalvebex.as.controller.listener.AerServEventListenerLocator;
import com.zalvebex.as.utils.AerServLog;

import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public abstract class AbstractCustomBannerProvider extends AbstractCustomProvider
						implements AerServEventListener {
	
	private static final String LOG_TAG = AbstractCustomBannerProvider.class.getName();

	protected ViewGroup viewGroup = null;
	
	/**
	 * Deadline for one load attempt, measured from the worker's start; the constructor replaces
	 * zero or negative values with 6000.
	 */
	private long timeoutMillis;
	
	/**
	 * Polls two subclass-supplied predicates on a background Timer until one outcome fires; each
	 * start call creates a new Timer owned by that worker.
	 */
	private abstract class AdWorker {
		private long startTime = 0;
		private Timer timer = null;
		
		/**
		 * Cancelling the Timer before running a callback ends the polling, so each outcome
		 * callback fires at most once per worker.
		 */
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
						// Success is tested before failure and timeout, so an ad seen loaded on
						// the tick that passes the deadline still counts as loaded. With 6000 ms,
						// ticks fall near 0, 500 … 6000 ms, and elapsed time must exceed 6000, so
						// the timeout fires near the 6500 ms tick.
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
			// The first check runs at once, then every 500 ms, and all callbacks run on the
			// Timer's own thread rather than the caller's.
			timer.scheduleAtFixedRate(task, 0L, 500L);
		}
	}
	
	private void onAdFailed() {
		try {
			if (providerListener != null) {
				providerListener.onProviderFailure();
			}
		} catch (Exception ex) {
			AerServLog.e(LOG_TAG, "Exception caught", ex);
		}		
	}
	
	private void onAdLoaded() {
		try {
			// A loaded banner counts as shown at once, hence AD_IMPRESSION right after AD_LOADED.
			AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.AD_LOADED);
			AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.AD_IMPRESSION);
		} catch (Exception ex) {
			AerServLog.e(LOG_TAG, "Exception caught", ex);
		}
	}
		
	/*
	 * The constructor. 
	 * 
	 * @param partnerName the name of the partner
	 * @param timeoutMillis the timeout time in milliseconds
	 */
	protected AbstractCustomBannerProvider(String partnerName, long timeoutMillis) {
		super("AS" + partnerName);
		// Example: 0 or -1 gives 6000 ms; 3000 stays 3000.
		this.timeoutMillis = (timeoutMillis <= 0) ? 6000L : timeoutMillis;
	}
	
	@Override
	protected void configureRequest(Properties requestProperties) {
		super.configureRequest(requestProperties);
		// A missing ViewGroup throws before viewGroup is assigned, so the earlier value stays in
		// place.
		if (requestProperties.get("viewGroup") == null)
			throw new IllegalArgumentException("properties does not contain viewGroup");
		
		viewGroup = (ViewGroup) requestProperties.get("viewGroup");
	}
	
	/*
	 * Returns whether the partner has failed to load its ad
	 */
	protected abstract boolean hasPartnerAdFailedToLoad();
	
	/*
	 * Returns whether the partner has loaded its ad
	 */
	protected abstract boolean hasPartnerAdLoaded();
	
	@Override
	protected void initExistingInstance(Properties requestProperties) {
		configureRequest(requestProperties);
	}
	
	@Override
	protected void initNewInstance(Properties requestProperties) throws JSONException {
		// The request is configured first so viewGroup is set before the subclass initializes the
		// partner ad; errors from initialization are logged and swallowed.
		configureRequest(requestProperties);
		try {
			initializePartnerAd();
		} catch (Exception ex) {
			AerServLog.e(LOG_TAG, "Exception caught", ex);
		}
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
			case AD_CLICKED:
				// if partner does not provide ad clicked, then this will be silently ignored
				AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.AD_CLICKED);
				break;
			case AD_DISMISSED:
				// Dismissal ends this provider's turn, so the listener is told it finished after
				// the event is forwarded.
				AerServEventListenerLocator.fireEvent(controllerId, AerServEvent.AD_DISMISSED);
				if (providerListener != null) {
					providerListener.onProviderFinished();
				}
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
		// Only logs the partner's event name; nothing is fired to the controller.
		try {
			AerServLog.i(LOG_TAG, "The following ad event by our partner cannot be mapped to AerServ ad events and will be ignored: " + partnerEventName);
		} catch (Exception ex) {
			AerServLog.e(LOG_TAG, "Exception caught", ex);
		}
	}
	
	@Override
	public void requestAd() {
		if (providerListener != null) {
			providerListener.onProviderAttempt();
		}
		// The worker starts before loadPartnerAd, so the timeout clock also counts the time the
		// load call itself takes.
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
				onAdFailed();
			}

			@Override
			protected void onTaskSuccess() {
				onAdLoaded();
			}
			
			@Override
			protected void onTaskTimedOut() {
				// On timeout the failure is reported before the partner ad is torn down.
				AerServLog.d(LOG_TAG, "Partner's ad showing timed out after " + timeoutMillis + " millis");
				onAdFailed();
				terminatePartnerAd();
			}
		};
		worker.start();
		
		try {
			// A load that throws is only logged; the running worker still ends the attempt through
			// the predicates or the timeout.
			loadPartnerAd();
		} catch (Exception ex) {
			AerServLog.e(LOG_TAG, "Exception caught", ex);
		}
	}
	
	/*
	 * Terminate the partner ad's showing
	 */
	protected abstract void terminatePartnerAd();
}
