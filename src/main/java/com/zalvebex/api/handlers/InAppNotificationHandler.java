/*
 * Forwards the response's messages to the NotificationManager whenever there is at least one
 * message.
 */
package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;
import com.zalvebex.notifications.NotificationManager;

/**
 * Creates in-app alerts for API-server-hosted messages.
 */
public class InAppNotificationHandler implements ResponseHandler {

  private final NotificationManager mNotificationManager;

  public InAppNotificationHandler(NotificationManager notificationManager) {
    mNotificationManager = notificationManager;
  }

  @Override
  public boolean handleResponse(@NonNull Response response) {
    boolean handled = false;
    // Reads length without a null check, so messages must be an array; ResponseBuilder always
    // produces one, empty when no message was added.
    if (response.messages.length > 0) {
      mNotificationManager.setMessages(response.messages);
      handled = true;
    }
    return handled;
  }

  @Override
  public void onPostHandle(@NonNull Response response) {

  }
}
