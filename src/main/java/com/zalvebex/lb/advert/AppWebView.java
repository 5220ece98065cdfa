/*
 * A WebView carrying a resource-loaded flag that starts false and changes only through its setter.
 */
package com.zalvebex.lb.advert;

import android.content.Context;
import android.webkit.WebView;

public class AppWebView extends WebView {
  private boolean resourceLoaded = false;

  public AppWebView(Context context) {
    super(context);
  }

  public void setResourceLoaded(boolean resourceLoaded) {
    this.resourceLoaded = resourceLoaded;
  }
}
