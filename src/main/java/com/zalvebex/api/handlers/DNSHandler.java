/*
 * Updates request endpoint URLs from the response's map of endpoint names to URLs.
 */
package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.api.Endpoint;
import com.zalvebex.api.RequestBuilder;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;

/**
 * Set URLs based on DNS (domain name system) entries in the response.
 */
public class DNSHandler implements ResponseHandler {

  @NonNull
  private final RequestBuilder mRequestBuilder;

  public DNSHandler(@NonNull RequestBuilder requestBuilder) {
    this.mRequestBuilder = requestBuilder;
  }

  @Override
  public boolean handleResponse(@NonNull Response response) {
    boolean handled = false;
    if (response.dnsEntries != null) {
      // Only the names of known Endpoint values are looked up. Unknown keys in the map are
      // ignored, and endpoints without an entry keep their current URL.
      for (Endpoint ep : Endpoint.values()) {
        String url = response.dnsEntries.get(ep.name);
        if (url != null) {
          mRequestBuilder.setEndpointUrl(ep, url);
        }
      }
      // Handled whenever the map exists, even if no name matched.
      handled = true;
    }
    return handled;
  }

  @Override
  public void onPostHandle(@NonNull Response response) {

  }
}
