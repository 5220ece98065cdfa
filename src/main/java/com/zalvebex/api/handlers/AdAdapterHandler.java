/*
 * Passes ad provider settings from a response to the loader and adapter collection. The global
 * provider timeout goes to the AdLoader, adapter configs are used to create adapters, and adapter
 * parameters update them.
 */
package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.ads.AdAdapterCollection;
import com.zalvebex.ads.loading.AdLoader;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;

/**
 * Adds all AdAdapters and AdAdapterParameters from the response (used to set the waterfall and caps).
 */
public class AdAdapterHandler implements ResponseHandler {

  @NonNull
  private final AdAdapterCollection mAdAdapterCollection;

  @NonNull
  private final AdLoader mAdLoader;

  public AdAdapterHandler(@NonNull AdAdapterCollection adAdapterCollection, @NonNull AdLoader adLoader) {
    mAdAdapterCollection = adAdapterCollection;
    mAdLoader = adLoader;
  }

  @Override
  public boolean handleResponse(@NonNull Response response) {
    boolean handled = false;
    // A timeout on its own is applied but does not mark the response as handled.
    if (response.globalProviderTimeout != null) {
      mAdLoader.setGlobalTimeout(response.globalProviderTimeout);
    }

    // Null and empty arrays are skipped, so an empty list never reaches the collection. Within one
    // response, configs are applied before parameters.
    if ((response.adAdapterConfigs != null) && (response.adAdapterConfigs.length > 0)) {
      // Send new adapter configs to adapter collection
      mAdAdapterCollection.createAdAdapters(response.adAdapterConfigs);
      handled = true;
    }

    if ((response.adAdapterParameters != null) && (response.adAdapterParameters.length > 0)) {
      mAdAdapterCollection.updateAdAdapterParameters(response.adAdapterParameters);
      handled = true;
    }

    return handled;
  }

  @Override
  public void onPostHandle(@NonNull Response response) {

  }
}
