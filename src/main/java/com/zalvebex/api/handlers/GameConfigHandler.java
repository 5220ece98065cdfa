/*
 * Hands a non-empty game config map from the response to the GameConfigManager.
 */
package com.zalvebex.api.handlers;

import android.support.annotation.NonNull;

import com.zalvebex.api.Response;
import com.zalvebex.api.ResponseHandler;
import com.zalvebex.gameconfig.GameConfigManager;

/**
 * Stores the game config in a {@link com.zalvebex.gameconfig.GameConfigManager}.
 */
public class GameConfigHandler implements ResponseHandler {

  @NonNull
  private final GameConfigManager mGameConfigManager;

  public GameConfigHandler(@NonNull GameConfigManager gameConfigManager) {
    this.mGameConfigManager = gameConfigManager;
  }

  @Override
  public boolean handleResponse(@NonNull Response response) {
    boolean handled = false;

    // A null or empty map is skipped, so a response without config keeps the previously stored one
    // and the handler reports not handled.
    if ((response.gameConfig != null) && (response.gameConfig.size() > 0)) {
      mGameConfigManager.setGameConfig(response.gameConfig);
      handled = true;
    }

    return handled;
  }

  @Override
  public void onPostHandle(@NonNull Response response) {

  }
}
