/*
 * Replaces the ad zone collection's zones with those from a response whenever it carries at least
 * one zone.
 */
package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.ads.AdZoneCollection;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;

/**
 * Adds AdZones based on the response.
 */
public class AdZoneHandler implements ResponseHandler {

  private final AdZoneCollection mAdZoneCollection;

  public AdZoneHandler(AdZoneCollection adZoneCollection) {
    this.mAdZoneCollection = adZoneCollection;
  }

  @Override
  public boolean handleResponse(@NonNull Response response) {
    boolean handled = false;
    // A null or empty zone array leaves the current zones as they are and reports not handled.
    if (response.adZones != null && response.adZones.length > 0) {
      mAdZoneCollection.setAdZones(response.adZones);
      handled = true;
    }
    return handled;
  }

  @Override
  public void onPostHandle(@NonNull Response response) {

  }
}
