/*
 * Dispatches each parsed Response to a set of handlers in two passes. Every handler first gets
 * handleResponse, then only those that returned true get onPostHandle, so post-handle work runs
 * after all handlers have applied the response.
 */
package com.zalvebex.api;

import com.zalvebex.log.FuseLog;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Handles parsed {@link Response} objects by passing them into several {@link ResponseHandler} objects.
 */
public class ResponseHandlerCollection
{
  private final static String TAG = "ResponseHandlerCollection";

  /**
   * A HashSet, so adding the same handler twice keeps one copy, and the order in which handlers
   * run is not defined.
   */
  private final Set<ResponseHandler> handlers = new HashSet<ResponseHandler>();

  public void addHandlers(ResponseHandler... newHandlers)
  {
    Collections.addAll(handlers, newHandlers);
  }

  /**
   * Handle a response.
   *
   * @param response Response object
   */
  public void handleResponse(Response response)
  {
    final long startTime = new Date().getTime();
    FuseLog.v(TAG, "Handling response");

    Set<ResponseHandler> handled = new HashSet<ResponseHandler>();
    for (ResponseHandler handler : handlers)
    {
      boolean didHandle = handler.handleResponse(response);
      if (didHandle) handled.add(handler);

      final String handlerName = handler.getClass().getSimpleName();
      FuseLog.v(TAG, " - " + handlerName + " | Handled: " + didHandle);
    }
    
    // Handlers that returned false get no post-handle call for this response.
    for (ResponseHandler handler : handled)
      handler.onPostHandle(response);

    final long endTime = new Date().getTime();
    FuseLog.v(TAG, "Response handled in " + (endTime - startTime) + "ms");
  }
}
