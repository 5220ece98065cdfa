/*
 * Bridge exposed to JavaScript in an ad's web view, letting page script close the ad, control
 * media, navigate or launch an external activity, and report resource loading. The WebView calls
 * these methods on a background thread, so most of them post their work to the UI thread through
 * the context. That context must be an Activity, or the cast fails at call time. Close and media
 * events go to the AppModuleControllerListener, tagged with the wrapped AppWebView.
 */
package com.zalvebex.lb.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zalvebex.lb.listener.AppModuleControllerListener;
import com.zalvebex.lb.module.AppAd;
import com.zalvebex.lb.nativead.ATNativeAdOptions;
import com.zalvebex.lb.re.AppWakeLock;
import com.zalvebex.lb.util.AppExceptionHandler;
import com.zalvebex.lb.util.AppLog;

public class AppJSInterface {
	private Context context;
	private AppModuleControllerListener listener;
	/**
	 * Makes loadUrl launch at most one external activity per bridge instance; nothing resets it.
	 */
	private boolean intentLaunched = false;
	private AppWebView webView;

	// XOR-decodes from the last character backwards, alternating 0x63 and 0x77.
	public static String decodeString(String encryptedJS){
        char decodeString[] = encryptedJS.toCharArray();
        for (int i = decodeString.length - 1, j = 0; i >= 0; j++) {
        decodeString[i] = (char) (decodeString[i--] ^ (j % 2 == 0 ? 0x63 : 0x77));
    }

    return new String(decodeString);
}
	
	public static final String CONTROL_MEDIA_ACCEPTINVITATION = "acceptInvitation";
	public static final String CONTROL_MEDIA_CONFIG = "config";
	public static final String CONTROL_MEDIA_EXITFULLSCREEN = "exitFullscreen";
	public static final String CONTROL_MEDIA_FULLSCREEN = "fullscreen";
	public static final String CONTROL_MEDIA_MUTE = "mute";
	public static final String CONTROL_MEDIA_PAUSE = "pause";
	public static final String CONTROL_MEDIA_REPLAY = "replay";
	public static final String CONTROL_MEDIA_RESUME = "resume";
	public static final String CONTROL_MEDIA_SKIP = "skip";
	public static final String CONTROL_MEDIA_START = "start";
	public static final String CONTROL_MEDIA_STOP = "stop";
	public static final String CONTROL_MEDIA_UNMUTE = "unmute";

	public AppJSInterface(Context context, AppModuleControllerListener listener, WebView webView) {
		this.context = context;
		this.listener = listener;
		// The passed view must be an AppWebView; any other WebView throws ClassCastException here.
		this.webView = (AppWebView)webView;
	}
	
	@JavascriptInterface
	public void close() {
		// Exceptions from closeAd are swallowed, so the script never sees a failure.
		try {
			closeAd();
		} catch (Exception e) {
		}
	}

	@JavascriptInterface
	public void controlMedia(final String action) throws Exception {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				listener.controlMedia(webView, action);
			}
		});
	}

	@JavascriptInterface
	public void loadUrl(final String url, String isIntentStr) throws Exception {
		// Comparing the flag text with a fixed token decides between opening the URL externally
		// and loading it in place; a null flag throws NullPointerException.
		final boolean isIntent = isIntentStr.equals(AppWakeLock.unscramble(""));
		AppLog.i("", ATNativeAdOptions.unscramble("") + url + AppWakeLock.unscramble("") + isIntent);

		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				if (isIntent) {
					AppLog.i("", AppAd.xorDecode("") + url + AppExceptionHandler.decode(""));
					// Only the first intent request starts an activity, and later ones are ignored
					// even with a different URL.
					if (intentLaunched == false) {
						AppLog.i("", AppAd.xorDecode("") + url);
						Intent intent = new Intent(AppExceptionHandler.decode(""), Uri.parse(url));

						context.startActivity(intent);
						intentLaunched = true;
					}
				} else {
					// A non-intent URL is loaded into the same ad web view, every time.
					webView.loadUrl(url);
				}
			}
		});
	}

	@JavascriptInterface
	public void log(final String text) throws Exception {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				Log.d("", text);
			}
		});
	}

	@JavascriptInterface
	public void resourceLoaded(boolean resource) throws Exception {
		// Runs on the calling thread, unlike the other bridge calls.
		AppLog.v("", ATNativeAdOptions.unscramble("") + resource + AppWakeLock.unscramble("") + listener.isDisplayOnComplete());
		// The resource flag is forwarded only when the listener defers display until loading
		// completes.
		if (listener.isDisplayOnComplete()) {
			webView.setResourceLoaded(resource);
		}
	}

	@JavascriptInterface
	private void closeAd() throws Exception {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				// Clears the loading flag first, then reports the close click for the same view.
				listener.setLoading(webView, false);
				listener.onCloseClick(webView);
			}
		});
	}

}
