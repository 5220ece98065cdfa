/*
 * Collects the parts of a parsed server reply through chained add and set calls, each returning
 * the builder, and turns them into one Response in createResponse. List fields start empty and
 * always become arrays, possibly empty. Map, friend and error fields stay null until their first
 * add, so the Response receives null for any that were never filled. createResponse also links
 * each collected reward and offer onto the ad zone whose id matches, which is the only way those
 * two lists reach the Response. Setters may be called in any order, but zones must be added before
 * createResponse for rewards and offers to find them.
 */
package com.zalvebex.api;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.FuseError;
import com.zalvebex.data.APIVersion;
import com.zalvebex.data.AdAdapterConfig;
import com.zalvebex.data.AdAdapterParameters;
import com.zalvebex.data.AdZone;
import com.zalvebex.data.Message;
import com.zalvebex.data.Offer;
import com.zalvebex.data.Reward;
import com.zalvebex.data.VerifiedPurchase;
import com.zalvebex.log.FuseLog;
import com.zalvebex.login.Account;
import com.zalvebex.login.FriendActionError;
import com.zalvebex.player.Player;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Constructs a {@link Response} object from individual components.
 */
public class ResponseBuilder
{
  private static final String TAG = "ResponseBuilder";

  private String                                                    sessionID        = null;
  private String                                                    welcomeMessage   = null;
  private APIVersion                                                latestVersion    = null;
  /**
   * Stays -1 when setServerTime is never called, and that -1 is what createResponse passes on.
   */
  private long                                                      serverTime       = -1;
  private ArrayList<Message>                                        messages         = new ArrayList<Message>();
  /**
   * Null until setGameConfig, which stores the caller's map itself rather than a copy.
   */
  private @Nullable HashMap<String, String>                         gameConfig       = null;
  private Account                                                   userAccount      = null;
  private ArrayList<AdZone>                                         adZones          = new ArrayList<AdZone>();
  private ArrayList<AdAdapterConfig>                                adAdapterConfigs = new ArrayList<AdAdapterConfig>();
  private ArrayList<AdAdapterParameters>                            adAdapterParameters = new ArrayList<AdAdapterParameters>();
  private ArrayList<Offer>                                          offers           = new ArrayList<Offer>();
  private ArrayList<Reward>                                         rewards          = new ArrayList<Reward>();
  private @Nullable HashMap<String, String>                         dnsEntries;
  @SuppressLint("UseSparseArrays") private @Nullable HashMap<Integer, Boolean> actions;
  /**
   * Stays null unless addFriend or setNoFriends is called; setNoFriends yields an empty list
   * instead.
   */
  private @Nullable ArrayList<Player>                               friends          = null;
  private @Nullable HashMap<ActionType, FuseError>                  errors           = null;
  /**
   * Package-private and null until the first addFriendActionError; createResponse turns it into an
   * array only when non-null.
   */
  ArrayList<FriendActionError>                                      friendActionErrors = null;
  private Float                                                     serverResponseTime;
  /**
   * Boxed and nullable like the fields below it: null means no value was set, and that null is
   * passed straight into the Response.
   */
  private @Nullable Integer                                         autoFetchAdDelay = null;
  private @Nullable Boolean                                         disableAutoLoad;
  private @Nullable Integer                                         vastExpiryDays;
  private @Nullable HashMap<String, String>                         gameData         = null;
  private @Nullable Integer                                         globalProviderTimeout = null;
  /**
   * Filled by setRTAActions with one ActionType per id in the same order; being public, it can
   * also be assigned directly.
   */
  public @Nullable ActionType[]                                     rtaActions;
  public @Nullable VerifiedPurchase.VerificationResponse            purchaseVerification;

  /**
   * Add an account to the response.
   * 
   * @param account
   * @return The object
   */
  public ResponseBuilder addAccount(@NonNull Account account)
  {
    userAccount = account;
    return this;
  }

  /**
   * Add an action triggered by this response.
   * 
   * @param action ID of the action
   * @param enabled Whether the action should be enabled (executed)
   * @return The object
   */
  @SuppressLint("UseSparseArrays")
  public ResponseBuilder addAction(int action, boolean enabled)
  {
    // Created lazily so an untouched builder passes null actions. put replaces an earlier flag for
    // the same id, e.g. addAction(3, true) then addAction(3, false) leaves 3 mapped to false.
    if (actions == null)
      actions = new HashMap<Integer, Boolean>();
    actions.put(action, enabled);
    return this;
  }

  /**
   * Add an AdAdapterConfig to the response.  Used to get waterfall/providers.
   * 
   * @param config
   * @return The object
   */
  public ResponseBuilder addAdAdapterConfigs(@NonNull AdAdapterConfig config)
  {
    adAdapterConfigs.add(config);
    return this;
  }

  /**
   * Add an AdAdapterParameter to the response.  Used to update caps
   * of adapters / providers.
   * 
   * @param params
   * @return The object
   */
  public ResponseBuilder addAdAdapterParameters(@NonNull AdAdapterParameters params)
  {
    adAdapterParameters.add(params);
    return this;
  }

  /**
   * Add an AdZone.
   * @param adZone the ad zone object
   * @return The object
   */
  public ResponseBuilder addAdZones(@NonNull AdZone adZone)
  {
    adZones.add(adZone);
    return this;
  }

  public ResponseBuilder addDNSEntry(@NonNull String epName, @NonNull String url)
  {
    // Keyed by endpoint name; a second call with the same name replaces the earlier URL.
    if (dnsEntries == null)
      dnsEntries = new HashMap<String, String>();
    dnsEntries.put(epName, url);
    return this;
  }

  public ResponseBuilder addError(@NonNull ActionType action, @NonNull FuseError error)
  {
    // Holds one error per action type; a later error for the same action replaces the earlier one.
    if (errors == null)
      errors = new HashMap<ActionType, FuseError>();
    errors.put(action, error);
    return this;
  }

  public ResponseBuilder addFriend(@NonNull Player friend)
  {
    if (friends == null)
      friends = new ArrayList<Player>();
    friends.add(friend);
    return this;
  }

  public ResponseBuilder addFriendActionError(@NonNull String fuseId, @NonNull String actionId, @NonNull FuseError error)
  {
    if (friendActionErrors == null)
      friendActionErrors = new ArrayList<FriendActionError>();
    // Each call appends a new entry, so repeated fuseId and actionId pairs give separate entries.
    FriendActionError ae = new FriendActionError(fuseId, actionId, error);
    friendActionErrors.add(ae);
    return this;
  }

  public ResponseBuilder addMessage(@NonNull Message msg)
  {
    messages.add(msg);
    return this;
  }

  public ResponseBuilder addOffer(@NonNull Offer offer)
  {
    offers.add(offer);
    return this;
  }

  public ResponseBuilder addReward(@NonNull Reward reward)
  {
    rewards.add(reward);
    return this;
  }

  public Response createResponse()
  {
    // associate each offer and reward with the proper zone
    for( Reward r : rewards ) {
      boolean foundZone = false;
      for( AdZone z : adZones ) {
        if( z.id == r.zoneId ) {
          z.rewardedObject = r;
          foundZone = true;
          break;
        }
      }
      
      // A reward with no matching zone is only logged and is dropped, since the rewards list
      // itself is not passed to Response.
      if( foundZone == false ) {
        FuseLog.e(TAG, "Couldn't find zone to apply reward to: " + r);
      }
    }
    for( Offer o : offers ) {
      boolean foundZone = false;
      for( AdZone z : adZones ) {
        if( z.id == o.adZoneID ) {
          // Offers whose t equals 51 fill the zone's IAP offer slot and all others fill the
          // virtual goods slot. As with rewards, a later offer for the same zone and slot wins.
          if( o.t == 51 ) {
            z.IAPOfferObject = o;
          }
          else {
            z.virtualGoodsOfferObject = o;
          }
          foundZone = true;
          break;
        }
      }
      
      // An unmatched offer is logged and dropped, just like an unmatched reward.
      if( foundZone == false ) {
        FuseLog.e(TAG, "Couldn't find zone to apply reward to");
      }
    }
    
    // Each list becomes a sized array; with nothing added, each is an empty array, never null.
    AdZone[] aZones = adZones.toArray(new AdZone[adZones.size()]);
    Message m[] = messages.toArray(new Message[messages.size()]);
    AdAdapterConfig adapters[] = adAdapterConfigs.toArray(new AdAdapterConfig[adAdapterConfigs.size()]);
    AdAdapterParameters adapterParams[] = adAdapterParameters.toArray(new AdAdapterParameters[adAdapterParameters.size()]);
    // Unlike the other lists, friend action errors stay null when none were added.
    FriendActionError[] fae = null;
    if (friendActionErrors != null)
    {
      fae = friendActionErrors.toArray(new FriendActionError[friendActionErrors.size()]);
    }

    // Zones are passed after the linking above, so they carry their reward and offers; offers and
    // rewards are not separate arguments.
    return new Response(sessionID, welcomeMessage, latestVersion, serverTime, m, gameConfig, userAccount,
        aZones, adapters, adapterParams, dnsEntries, actions, gameData,
        globalProviderTimeout, rtaActions, friends, errors, fae, serverResponseTime, autoFetchAdDelay, disableAutoLoad, vastExpiryDays, purchaseVerification);
  }

  /**
   * Passing null removes a delay set earlier, leaving the Response without one.
   */
  public ResponseBuilder setAutoFetchAdDelay(@Nullable Integer autoFetchAdDelay)
  {
    this.autoFetchAdDelay = autoFetchAdDelay;
    return this;
  }

  public ResponseBuilder setDisableAutoLoad(Boolean disable)
  {
    disableAutoLoad = disable;
    return this;
  }

  /**
   * Set the game config (a set of keys and values)
   * 
   * @param gameConfig
   * @return The object
   */
  public ResponseBuilder setGameConfig(@NonNull HashMap<String, String> gameConfig)
  {
    this.gameConfig = gameConfig;
    return this;
  }

  public ResponseBuilder setGameData(@NonNull HashMap<String, String> gameData)
  {
    this.gameData = gameData;
    return this;
  }

  public ResponseBuilder setGlobalProviderTimeout(int ms)
  {
    this.globalProviderTimeout = ms;
    return this;
  }

  /**
   * The string is parsed into an APIVersion right away, and that object is what
   * UpdateAvailableHandler compares with the running version.
   */
  public ResponseBuilder setLatestVersion(@NonNull String version)
  {
    this.latestVersion = new APIVersion(version);
    return this;
  }

  /**
   * Clears any friends added earlier and guarantees a non-null empty list, so the Response gets an
   * empty friend list rather than null.
   */
  public ResponseBuilder setNoFriends()
  {
    if (friends == null)
      friends = new ArrayList<Player>();
    else
      friends.clear();

    return this;
  }

  public ResponseBuilder setPurchaseVerification(VerifiedPurchase.VerificationResponse resp)
  {
    purchaseVerification = resp;
    return this;
  }

  public ResponseBuilder setRTAActions(@NonNull int[] actionIds)
  {
    // A new array replaces any earlier one, and each id is converted by ActionType.fromValue in
    // order, so {1, 5} gives a two-element array.
    rtaActions = new ActionType[actionIds.length];
    for(int i=0, max=actionIds.length; i<max; i++)
      rtaActions[i] = ActionType.fromValue(actionIds[i]);

    return this;
  }

  public ResponseBuilder setServerResponseTime(float sec)
  {
    serverResponseTime = sec;
    return this;
  }

  public ResponseBuilder setServerTime(long serverTime)
  {
    this.serverTime = serverTime;
    return this;
  }

  /**
   * Set the session ID in the response.
   * 
   * @param sessionID
   * @return The object
   */
  public @NonNull ResponseBuilder setSessionID(@NonNull String sessionID)
  {
    this.sessionID = sessionID;
    return this;
  }

  public ResponseBuilder setVastExpiryDays(int days)
  {
    this.vastExpiryDays = days;
    return this;
  }

  /**
   * Set welcome message
   * 
   * @param msg
   * @return The object
   */
  public ResponseBuilder setWelcomeMessage(@NonNull String msg)
  {
    welcomeMessage = msg;
    return this;
  }
}
