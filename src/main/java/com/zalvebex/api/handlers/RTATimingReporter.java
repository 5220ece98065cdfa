/*
 * Reports request durations to the API for a chosen set of action types. The set starts as
 * SESSION_START and GET_AD and can be replaced by any response that lists rtaActions.
 */
package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.api.API;
import com.zalvebex.api.Action;
import com.zalvebex.api.ActionType;
import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;

/**
 * Reports how long the response took.
 */
public class RTATimingReporter implements ResponseHandler {

  @NonNull
  ActionType[] mActionIds = new ActionType[]{ActionType.SESSION_START, ActionType.GET_AD};

  @NonNull
  private final API mApi;

  public RTATimingReporter(@NonNull API api) {
    mApi = api;
  }

  @Override
  public boolean handleResponse(@NonNull Response response) {
    if (response.rtaActions != null) {
      // The replacement persists for all later responses until another response sends a new list.
      mActionIds = response.rtaActions;
    }
    // Always returns true so that onPostHandle runs for every response.
    return true;
  }

  @Override
  public void onPostHandle(@NonNull Response response) {
    if (response.requestActions != null) {
      for (Action a : response.requestActions) {
        for (ActionType actionType : mActionIds) {
          if (a.actionType == actionType) {
            // Each request action whose type is tracked gets one report, and a missing server
            // response time is sent as 0.
            mApi.reportResponseTime(actionType.value(), response.requestDuration,
                (response.serverResponseTime != null ? response.serverResponseTime.floatValue() : 0), null);
          }
        }
      }
    }
  }
}
