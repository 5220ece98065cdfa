/*
 * Compares the server's latest version with the SDK version given at construction, and logs a
 * public error message when the server's version is newer.
 */
package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;
import com.zalvebex.data.APIVersion;
import com.zalvebex.log.FuseLog;

/**
 * Logs a public notice of a new SDK version.
 */
public class UpdateAvailableHandler implements ResponseHandler {

  private final APIVersion mCurrentVersion;

  public UpdateAvailableHandler(APIVersion currentVersion) {
    mCurrentVersion = currentVersion;
  }

  @Override
  public boolean handleResponse(@NonNull Response response) {
    boolean handled = false;
    if (response.latestVersion != null) {
      // An equal or older version logs nothing and leaves the response marked not handled.
      if (response.latestVersion.compareTo(mCurrentVersion) > 0) {
        FuseLog.public_e("FuseSDK", "A newer version of the SDK is available (" + response.latestVersion.toString() + ")");
        handled = true;
      }
    }
    return handled;
  }

  @Override
  public void onPostHandle(@NonNull Response response) {

  }
}
