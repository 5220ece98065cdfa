/*
 * Forwards SDK callbacks to a replaceable FuseSDKListener and puts a FuseSDKListenerStub in its
 * place whenever null is set, so forwarding needs no null checks. Game-data callbacks go to a
 * separate optional GameDataListener and are dropped when none is set. Most callbacks run
 * synchronously on the caller's thread. Only adAvailabilityResponse is posted to the main thread
 * through a Handler made in the constructor.
 */
package com.zalvebex;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.listener.FuseSDKListenerStub;
import com.zalvebex.player.Player;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class FuseSDKListenerWrapper implements FuseSDKListener, GameDataListener {

    /**
     * The field starts as a stub, so callbacks arriving before setListener reach a stub object
     * rather than a null reference.
     */
    private FuseSDKListener listener = new FuseSDKListenerStub();
    private GameDataListener gameDataListener;
    private Handler mainThreadHandler;

    public FuseSDKListenerWrapper() {
        // The handler is bound to the main looper explicitly, so the wrapper can be constructed on
        // any thread and still post to the main thread.
        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    public void setListener(@Nullable FuseSDKListener listener) {
        if (listener != null) {
            this.listener = listener;
        } else {
            // Passing null installs a fresh stub instead of storing null, which keeps every
            // forwarding method below safe to call.
            this.listener = new FuseSDKListenerStub();
        }
    }

    public void setGameDataListener(GameDataListener listener) {
        // Null is accepted here; the game-data callbacks then do nothing.
        this.gameDataListener = listener;
    }

    @Override
    public void notificationAction(String message) {
        listener.notificationAction(message);
    }

    @Override
    public void handleAdClickWithUrl(@NonNull String url) {
        listener.handleAdClickWithUrl(url);
    }

    @Override
    public void adWillClose() {
        listener.adWillClose();
    }

    @Override
    public void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo) {
        listener.rewardedAdCompleteWithObject(rewardedInfo);
    }

    @Override
    public void IAPOfferAcceptedWithObject(IAPOfferInfo offerInfo) {
        listener.IAPOfferAcceptedWithObject(offerInfo);
    }

    @Override
    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offerInfo) {
        listener.virtualGoodsOfferAcceptedWithObject(offerInfo);
    }

    @Override
    public void gameDataError(FuseError error, int requestID) {
        // There is no stub for gameDataListener, so each game-data callback checks for null and
        // silently drops the event.
        if (gameDataListener != null) {
            gameDataListener.gameDataError(error, requestID);
        }
    }

    @Override
    public void gameDataReceived(String key, HashMap<String, String> values, int requestID) {
        if (gameDataListener != null) {
            gameDataListener.gameDataReceived(key, values, requestID);
        }
    }

    @Override
    public void gameDataSetAcknowledged(int requestID) {
        if (gameDataListener != null) {
            gameDataListener.gameDataSetAcknowledged(requestID);
        }
    }

    @Override
    public void gameConfigurationReceived() {
        listener.gameConfigurationReceived();
    }

    @Override
    public void accountLoginComplete(int error, String errorMessage) {
        listener.accountLoginComplete(error, errorMessage);
    }

    @Override
    public void accountLoginError(String provider, FuseError error) {
        listener.accountLoginError(provider, error);
    }

    @Override
    public void sessionLoginError(FuseError error) {
        listener.sessionLoginError(error);
    }

    @Override
    public void sessionStartReceived() {
        listener.sessionStartReceived();
    }

    @Override
    public void notificationWillClose() {
        listener.notificationWillClose();
    }

    @Override
    public void didReceiveGCMRegistrationToken(String token) {
        listener.didReceiveGCMRegistrationToken(token);
    }

    @Override
    public void purchaseVerification(int responseCode, String message, String intentUri) {
        listener.purchaseVerification(responseCode, message, intentUri);
    }

    @Override
    public void timeUpdated(Date date) {
        listener.timeUpdated(date);
    }

    @Override
    public void friendRemoved(String playerId, FuseError error) {
        listener.friendRemoved(playerId, error);
    }

    @Override
    public void friendAdded(String static_id, FuseError error) {
        listener.friendAdded(static_id, error);
    }

    @Override
    public void friendAccepted(String static_id, FuseError error) {
        listener.friendAccepted(static_id, error);
    }

    @Override
    public void friendRejected(String static_id, FuseError error) {
        listener.friendRejected(static_id, error);
    }

    @Override
    public void friendsMigrated(String playerId, FuseError error) {
        listener.friendsMigrated(playerId, error);
    }

    @Override
    public void friendsListUpdated(final ArrayList<Player> inviterFacebookIds) {
        // The same list instance is handed on without copying.
        listener.friendsListUpdated(inviterFacebookIds);
    }

    @Override
    public void friendsListError(FuseError error) {
        listener.friendsListError(error);
    }

    @Override
    public void adAvailabilityResponse(final boolean isAvailable, final String adZone, final int errorCode) {
        // The call is queued, so the listener receives it on the main thread after this method
        // returns; the listener field is read when the Runnable runs, so a setListener in between
        // changes who receives it.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.adAvailabilityResponse(isAvailable, adZone, errorCode);
            }
        });
    }

    @Override
    public void adDidShow(int zone_id, int provider_id) {
        // Like the other non-game-data callbacks, this runs synchronously on whatever thread
        // called it.
        listener.adDidShow(zone_id, provider_id);
    }

    @Override
    public void adFailedToDisplay() {
        listener.adFailedToDisplay();
    }
}
