/*
 * Callbacks a controller receives about a WebView: media actions, loading state and close clicks.
 */
package com.zalvebex.lb.listener;

import android.webkit.WebView;

public interface AppModuleControllerListener {
  void controlMedia(WebView webView, String action);

  boolean isDisplayOnComplete();

  void setLoading(WebView webView, boolean loading);

  void onCloseClick(WebView webView);
}
