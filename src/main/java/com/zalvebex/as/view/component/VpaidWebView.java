/*
 * Built only through create, which enables script and autoplay and installs the Bridge. load fills
 * the page template with the script URL and the AdParameters, and loads it with the script's URL
 * as base. The page starts the ad when it reports loaded, polls its time every 250 ms once it
 * starts, and forwards chosen events. onAdEvent maps each event to a listener call.
 */
package com.zalvebex.as.view.component;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalvebex.as.AerServEvent;
import com.zalvebex.as.controller.listener.PlayPauseListener;
import com.zalvebex.as.model.ad.VASTProviderAd;
import com.zalvebex.as.view.vastplayer.VpaidPlayerListener;

import org.json.JSONObject;

/**
 * Hosts a VPAID creative: its page loads the creative's script, drives the VPAID calls and hands
 * the creative's events to the Bridge, which passes them on to the listener on the UI thread.
 */
public class VpaidWebView extends WebView {

	public static final String BRIDGE_NAME = "vpaidBridge";

	/**
	 * String.format fills %1$s with the quoted script URL and %2$s with the quoted AdParameters,
	 * so every literal percent sign is doubled, as in 100%%. The page answers AdLoaded with
	 * startAd without forwarding it. It forwards a skippable change only when the ad becomes
	 * skippable, which is why onShowClose means the close may be shown.
	 */
	private static final String PAGE =
			"<!DOCTYPE html><html><head>"
			+ "<meta name='viewport' content='width=device-width,initial-scale=1'>"
			+ "<style>html,body,#slot,#video{margin:0;width:100%%;height:100%%;background:#000}</style>"
			+ "</head><body><div id='slot'><video id='video' playsinline></video></div><script>"
			+ "var ad, timer;"
			+ "function resize(w, h) { if (ad) ad.resizeAd(w, h, 'fullscreen'); }"
			+ "function onAdEvent(name) {"
			+ "  if (name == 'AdLoaded') { ad.startAd(); return; }"
			+ "  if (name == 'AdStarted') timer = setInterval(function () {"
			+ "    var duration = ad.getAdDuration(), left = ad.getAdRemainingTime();"
			+ "    if (duration > 0 && left >= 0) " + BRIDGE_NAME + ".onTime(Math.round((duration - left) * 1000), Math.round(duration * 1000));"
			+ "  }, 250);"
			+ "  if (name == 'AdSkippableStateChange' && !ad.getAdSkippableState()) return;"
			+ "  if (name == 'AdStopped' || name == 'AdError') clearInterval(timer);"
			+ "  " + BRIDGE_NAME + ".onEvent(name);"
			+ "}"
			+ "function initAd() {"
			+ "  ad = getVPAIDAd();"
			+ "  ad.handshakeVersion('2.0');"
			+ "  ['AdLoaded', 'AdStarted', 'AdImpression', 'AdVideoStart', 'AdVideoComplete', 'AdClickThru',"
			+ "   'AdSkippableStateChange', 'AdStopped', 'AdError'].forEach(function (name) {"
			+ "    ad.subscribe(function () { onAdEvent(name); }, name);"
			+ "  });"
			+ "  ad.initAd(innerWidth, innerHeight, 'fullscreen', -1, {AdParameters: %2$s},"
			+ "    {slot: document.getElementById('slot'), videoSlot: document.getElementById('video'), videoSlotCanAutoPlay: true});"
			+ "}"
			+ "var script = document.createElement('script');"
			+ "script.src = %1$s;"
			+ "script.onload = function () { try { initAd(); } catch (e) { onAdEvent('AdError'); } };"
			+ "script.onerror = function () { onAdEvent('AdError'); };"
			+ "document.head.appendChild(script);"
			+ "</script></body></html>";

	private final VpaidPlayerListener listener;

	private final VASTProviderAd ad;

	/**
	 * Called by the page's script, on the WebView's own thread.
	 */
	public final class Bridge {

		@JavascriptInterface
		public void onEvent(final String name) {
			// post moves the work onto the view's UI thread, where the listener and the script
			// calls of the play/pause listener run in arrival order.
			post(new Runnable() {
				@Override
				public void run() {
					onAdEvent(name);
				}
			});
		}

		@JavascriptInterface
		public void onTime(final int millisecond, final int duration) {
			post(new Runnable() {
				@Override
				public void run() {
					// Both values are milliseconds rounded in the page; for example, a 30 s ad
					// with 12.4 s left gives onTime(17600, 30000).
					listener.onTime(millisecond, duration);
				}
			});
		}
	}

	private VpaidWebView(Activity activity, VpaidPlayerListener listener, VASTProviderAd ad) {
		super(activity);
		this.listener = listener;
		this.ad = ad;
	}

	public static VpaidWebView create(Activity activity, VpaidPlayerListener listener, VASTProviderAd ad) {
		VpaidWebView webView = new VpaidWebView(activity, listener, ad);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setMediaPlaybackRequiresUserGesture(false);
		webView.setBackgroundColor(Color.BLACK);
		webView.addJavascriptInterface(webView.new Bridge(), BRIDGE_NAME);
		return webView;
	}

	public void load() {
		// JSONObject.quote turns each value into a quoted JavaScript string literal, so a quote
		// inside it cannot end the string, and AdParameters reaches initAd as a string.
		String page = String.format(PAGE, JSONObject.quote(ad.getVpaidUrl()), JSONObject.quote(ad.getAdParameters()));
		loadDataWithBaseURL(ad.getVpaidUrl(), page, "text/html", "UTF-8", null);
	}

	/**
	 * After destroy the view must not be used, so stop is its last call.
	 */
	public void stop() {
		stopLoading();
		destroy();
	}

	/**
	 * Passes the new size in dp to the page's resize, which does nothing before the ad object
	 * exists.
	 */
	public void onResize(Configuration newConfig) {
		evaluateJavascript("resize(" + newConfig.screenWidthDp + ", " + newConfig.screenHeightDp + ")", null);
	}

	/**
	 * AdStarted yields the play/pause listener instead of an event, and AdVideoComplete reports
	 * VIDEO_COMPLETED before onComplete.
	 */
	private void onAdEvent(String name) {
		if ("AdStarted".equals(name)) {
			listener.onPlayPauseListenerCreated(new PlayPauseListener() {
				@Override
				public void onPlay() {
					evaluateJavascript("ad.resumeAd()", null);
				}

				@Override
				public void onPause() {
					evaluateJavascript("ad.pauseAd()", null);
				}
			});
		} else if ("AdImpression".equals(name)) {
			listener.onAerServEvent(AerServEvent.AD_IMPRESSION);
		} else if ("AdVideoStart".equals(name)) {
			listener.onAerServEvent(AerServEvent.VIDEO_START);
		} else if ("AdClickThru".equals(name)) {
			listener.onAerServEvent(AerServEvent.AD_CLICKED);
		} else if ("AdSkippableStateChange".equals(name)) {
			listener.onShowClose();
		} else if ("AdVideoComplete".equals(name)) {
			listener.onAerServEvent(AerServEvent.VIDEO_COMPLETED);
			listener.onComplete();
		} else if ("AdStopped".equals(name)) {
			listener.onStop();
		} else if ("AdError".equals(name)) {
			listener.onFailure();
		}
	}
}
