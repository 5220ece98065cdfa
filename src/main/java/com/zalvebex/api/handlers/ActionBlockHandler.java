/*
 * Applies the server's map of action on/off flags to the API, converting each integer key to an
 * ActionType before calling setActionEnabled.
 */
package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.api.API;
import com.zalvebex.api.ActionType;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;

/**
 * Enabled or disables certain actions (ids defined in ActionType) based on their ID.
 */
public class ActionBlockHandler implements ResponseHandler {

  @NonNull
  private final API mApi;

  public ActionBlockHandler(@NonNull API api) {
    mApi = api;
  }

  @Override
  public boolean handleResponse(@NonNull Response response) {
    boolean handled = false;
    if (response.actions != null) {
      // Actions whose ids are absent from the map keep their current enabled state.
      for (Integer actionKey : response.actions.keySet()) {
        boolean enable = response.actions.get(actionKey).booleanValue();
        ActionType action = ActionType.fromValue(actionKey);
        mApi.setActionEnabled(action, enable);
      }
      // Reports handled whenever the map is present, even if it is empty.
      handled = true;
    }
    return handled;
  }

  @Override
  public void onPostHandle(@NonNull Response response) {

  }
}
