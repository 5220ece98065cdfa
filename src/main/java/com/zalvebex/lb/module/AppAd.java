/*
 * Builds an immutable-looking but fully settable ad description from a server JSON object, and
 * serves as a serializable bean for the rest of the module. createWithJsonData reads the required
 * layout and tracking fields, seeds defaults for everything optional, overlays the values found in
 * an optional nested video object, and then copies every local into a new instance through its
 * setters. JSON arrays of tracking URLs pass through jsonArrayToArrayList, so every list the
 * factory sets is a non-null ArrayList. A separate static helper, xorDecode, reverses a two-key
 * character XOR. Parse failures yield null rather than a partial ad.
 */
package com.zalvebex.lb.module;

import com.zalvebex.lb.util.AppDeviceParamaters;
import com.zalvebex.lb.util.AppEncryption;
import com.zalvebex.lb.util.AppLog;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field type is either a primitive, a String or an ArrayList of String, so instances
 * serialize with standard Java serialization; adding or retyping fields changes compatibility with
 * previously serialized ads unless serialVersionUID handling is considered.
 */
public class AppAd implements Serializable {
	/**
	 * Allowed values for the cache field; the factory defaults to CACHE_DISPLAY_OR_CACHE, but
	 * setCache and the video object's value are stored without any range check.
	 */
	public static final int CACHE_DISPLAY_ONLY = 0;
	public static final int CACHE_CACHE_ONLY = 1;
	public static final int CACHE_DISPLAY_OR_CACHE = 2;

	private static final long serialVersionUID = 6143504164927898177L;

	private static final String KEY_WIDTH = "";
	private static final String KEY_HEIGHT = "";
	private static final String KEY_FULL_SCREEN = "fullScreen";
	private static final String KEY_POSITION_X = "positionX";
	private static final String KEY_POSITION_Y = "positionY";
	private static final String KEY_MASK_ALPHA = "maskAlpha";
	private static final String KEY_CLOSE_TRACKING_URLS = "closeTrackingUrls";
	private static final String KEY_CLICK_TRACKING_URLS = "clickTrackingUrls";
	private static final String KEY_EXPIRY = "expiry";
	private static final String KEY_HTML = "html";
	private static final String KEY_VIDEO = "video";// {} nested object

	private static final String KEY_CACHE = "cache";
	private static final String KEY_ALLOW_SKIP = "allowSkip";
	private static final String KEY_AUTO_PLAY = "autoPlay";
	private static final String KEY_KEEP_ASPECT_RATIO = "keepAspectRatio";
	private static final String KEY_ORIENTATION = "orientation";

	private static final String KEY_MEDIA_URL = "mediaUrl";
	private static final String KEY_BACKGROUND_HTML = "backgroundHtml";
	private static final String KEY_STARTING_HTML = "startingHtml";
	private static final String KEY_OVERLAY_HTML = "overlayHtml";
	private static final String KEY_ENDING_HTML = "endingHtml";
	private static final String KEY_INVITATION_HTML = "invitationHtml";

	private static final String KEY_MEDIA_START_URLS = "mediaStartUrls"; // media notifier tracking urls
	private static final String KEY_MEDIA_END_URLS = "mediaEndUrls";
	private static final String KEY_MEDIA_SKIP_URLS = "mediaSkipUrls";
	private static final String KEY_MEDIA_REPLAY_URLS = "mediaReplayUrls";

	private static final String KEY_MEDIA_PROGRESS_25_URLS = "mediaProgress25Urls";
	private static final String KEY_MEDIA_PROGRESS_50_URLS = "mediaProgress50Urls";
	private static final String KEY_MEDIA_PROGRESS_75_URLS = "mediaProgress75Urls";
	private static final String KEY_ALLOW_MEDIA_NOTIFIER = "allowMediaNotifier";
	private static final String KEY_MEDIA_NOTIFIER_PERCENT = "mediaNotifierPercent";

	private static final String KEY_MEDIA_MUTE_URLS = "mediaMuteUrls";
	private static final String KEY_MEDIA_UNMUTE_URLS = "mediaUnmuteUrls";
	private static final String KEY_MEDIA_PAUSE_URLS = "mediaPauseUrls";
	private static final String KEY_MEDIA_RESUME_URLS = "mediaResumeUrls";

	private static final String KEY_MEDIA_FULLSCREEN_URLS = "mediaFullscreenUrls";
	private static final String KEY_MEDIA_EXIT_FULLSCREEN_URLS = "mediaExitFullscreenUrls";
	private static final String KEY_MEDIA_ACCEPT_INVITATION_URLS = "mediaAcceptInvitationUrls";

	private static final String KEY_MEDIA_ID = "mediaId";
	private static final String KEY_MEDIA_EXPIRY = "mediaExpiry";

	private static final String KEY_CLICK_OPEN_NATIVE = "clickOpenNative";
	private static final String KEY_DISPLAY_ON_COMPLETE = "displayOnComplete";
	private static final String KEY_RESOURCE_URL = "resourceUrl";
	private static final String KEY_CLOSE_DELAY = "closeDelay";
	private static final String KEY_CLOSE_SIZE = "closeSize";

	private int width;
	private int height;
	private int positionX;
	private int positionY;
	private int allowSkip;
	private boolean fullScreen;
	private boolean autoPlay;
	private boolean keepAspectRatio;
	private int orientation;
	private ArrayList<String> mediaStartUrls; // media event tracking urls
	private ArrayList<String> mediaEndUrls;
	private ArrayList<String> mediaSkipUrls;
	private ArrayList<String> mediaReplayUrls;

	private ArrayList<String> mediaProgress25Urls;
	private ArrayList<String> mediaProgress50Urls;
	private ArrayList<String> mediaProgress75Urls;

	private int allowMediaNotifier;
	private int mediaNotifierPercent;

	private ArrayList<String> mediaMuteUrls;
	private ArrayList<String> mediaUnmuteUrls;
	private ArrayList<String> mediaPauseUrls;
	private ArrayList<String> mediaResumeUrls;
	private ArrayList<String> mediaFullscreenUrls;
	private ArrayList<String> mediaExitFullscreenUrls;
	private ArrayList<String> mediaAcceptInvitationUrls;

	private String mediaId;
	private long mediaExpiry;

	/**
	 * cache holds one of the CACHE_ constants as received; cacheExpiry is a duration, defaulting
	 * to 3 * 24 * 60 * 60 = 259200, which is three days if counted in seconds.
	 */
	private int cache;
	private long cacheExpiry;

	private String html;
	private boolean video;

	private float maskAlpha;

	private ArrayList<String> closeTrackingUrls;
	private ArrayList<String> clickTrackingUrls;

	/**
	 * timeStamp and mediaLocalPath are never filled from JSON: the factory sets them to 0 and
	 * null, leaving them for later stages to record.
	 */
	private long timeStamp;
	private String mediaLocalPath;
	private String mediaUrl;

	private String backgroundHtml;
	private String startingHtml;
	private String overlayHtml;
	private String endingHtml;
	private String invitationHtml;

	private boolean displayOnComplete = false;
	private String resourceUrl;
	private boolean openNative = false;
	private int closeDelay;
	private int closeSize;

	/**
	 * The no-argument constructor only seeds cacheExpiry; every list field stays null until a
	 * setter runs, so an instance built this way differs from one built by createWithJsonData.
	 */
	public AppAd() {
		cacheExpiry = 3 * 24 * 60 * 60L;// default 3 days
	}

	/**
	 * Returns null when dict is null or when any required field or the video object fails to parse
	 * with a JSONException; otherwise returns a fully populated ad. Values are parsed into locals
	 * first and only copied into the new ad at the end, so no half-filled instance is ever
	 * returned.
	 */
	public static AppAd createWithJsonData(JSONObject dict) {
		AppAd ad = null;
		if (dict == null) {
			AppLog.e("", AppDeviceParamaters.decode(""));
		} else {
			// Uses the same 259200 default as the constructor; any failure reading "expiry",
			// whether it is missing or not a number, is swallowed and the default stays.
			long cacheExpiry = 3 * 24 * 60 * 60;
			try {
				// optional field
				cacheExpiry = dict.getLong(KEY_EXPIRY);
			} catch (Exception e) {
			}
			int width;
			int height;
			int positionX;
			int positionY;
			int closeSize;
			int cache;
			int allowSkip;
			int allowMediaNotifier;
			int mediaNotifierPercent;
			int orientation;
			int closeDelay;

			float maskAlpha;

			boolean fullScreen;
			boolean autoPlay;
			boolean openNative;
			boolean keepAspectRatio;
			boolean displayOnComplete;

			long mediaExpiry;

			String resourceUrl;
			String backgroundHtml;
			String mediaUrl;
			String startingHtml;
			String overlayHtml;
			String endingHtml;
			String invitationHtml;
			String mediaId;
			String html;

			JSONArray atStartUrls;
			JSONArray atEndUrls;
			JSONArray atSkipUrls;
			JSONArray atReplayUrls;

			JSONArray mediaProgress25Urls;
			JSONArray mediaProgress50Urls;
			JSONArray mediaProgress75Urls;

			JSONArray mediaMuteUrls;
			JSONArray mediaUnmuteUrls;
			JSONArray mediaPauseUrls;
			JSONArray mediaResumeUrls;

			JSONArray mediaFullscreenUrls;
			JSONArray mediaExitFullscreenUrls;
			JSONArray mediaAcceptInvitationUrls;

			JSONArray closeTrackingUrls;
			JSONArray clickTrackingUrls;

			// The defaults for optional and video-only values are assigned inside this try because
			// its catch returns; that makes every local definitely assigned once the block
			// completes, which the later setter calls require.
			try {
				html = dict.has(KEY_HTML) ? (String) dict.get(KEY_HTML) : "";
				height = dict.has(KEY_HEIGHT) ? dict.getInt(KEY_HEIGHT) : 0;
				width = dict.has(KEY_WIDTH) ? dict.getInt(KEY_WIDTH) : 0;
				// Integer flags count as true only when equal to 1, so 0, 2 or -1 all become
				// false; an absent key gives false.
				displayOnComplete = dict.has(KEY_DISPLAY_ON_COMPLETE) ? dict.getInt(KEY_DISPLAY_ON_COMPLETE) == 1 : false;
				orientation = dict.has(KEY_ORIENTATION) ? dict.getInt(KEY_ORIENTATION) : 0;

				// These five reads have no has() guard, so a JSON object missing positionX,
				// positionY, either tracking-URL array or fullScreen throws JSONException and the
				// whole ad becomes null.
				positionX = dict.getInt(KEY_POSITION_X);
				positionY = dict.getInt(KEY_POSITION_Y);
				closeTrackingUrls = dict.getJSONArray(KEY_CLOSE_TRACKING_URLS);
				clickTrackingUrls = dict.getJSONArray(KEY_CLICK_TRACKING_URLS);

				fullScreen = dict.getInt(KEY_FULL_SCREEN) == 1;

				// optional value
				maskAlpha = 0.5f;
				// Only a string value is parsed here: a numeric maskAlpha fails the cast and, like
				// unparsable text, silently keeps 0.5; "0.8" becomes 0.8f.
				try {
					maskAlpha = Float.parseFloat((String) dict.get(KEY_MASK_ALPHA));
				} catch (Exception e) {
				}

				// optional value
				resourceUrl = dict.has(KEY_RESOURCE_URL) ? dict.getString(KEY_RESOURCE_URL) : null;
				// optional value
				openNative = dict.has(KEY_CLICK_OPEN_NATIVE) ? dict.getInt(KEY_CLICK_OPEN_NATIVE) == 1 : false;
				// optional value
				closeDelay = dict.has(KEY_CLOSE_DELAY) ? dict.getInt(KEY_CLOSE_DELAY) : 0;
				// closeSize falls back to 30 and closeDelay to 0 when the keys are absent, but a
				// present key with a non-integer value still aborts the parse.
				closeSize = dict.has(KEY_CLOSE_SIZE) ? dict.getInt(KEY_CLOSE_SIZE) : 30;

				// Video-only settings start at their defaults here and are overwritten below only
				// for keys the nested video object actually contains.
				cache = CACHE_DISPLAY_OR_CACHE;
				allowSkip = 0;
				autoPlay = true;
				keepAspectRatio = true;

				backgroundHtml = null;
				mediaUrl = null;

				overlayHtml = null;
				startingHtml = null;
				invitationHtml = null;
				endingHtml = null;

				mediaId = null;

				atStartUrls = null;
				atEndUrls = null;
				atSkipUrls = null;
				atReplayUrls = null;

				mediaProgress25Urls = null;
				mediaProgress50Urls = null;
				mediaProgress75Urls = null;

				allowMediaNotifier = 0;
				// mediaNotifierPercent defaults to 100 while allowMediaNotifier defaults to 0.
				mediaNotifierPercent = 100;

				mediaMuteUrls = null;
				mediaUnmuteUrls = null;
				mediaPauseUrls = null;
				mediaResumeUrls = null;

				mediaFullscreenUrls = null;
				mediaExitFullscreenUrls = null;
				mediaAcceptInvitationUrls = null;

				mediaExpiry = 0l;

			} catch (JSONException e) {
				// A failure in the required block logs the exception and abandons the ad.
				AppLog.e("", AppEncryption.decode("") + e);
				return null;
			}

			// optional media object
			try {
				// The video object is optional as a whole, but once present, any of its keys
				// holding the wrong type throws JSONException and the ad is discarded just as for
				// a missing required field.
				if (dict.has(KEY_VIDEO)) {

					JSONObject videoObject = dict.getJSONObject(KEY_VIDEO);
					if (videoObject.has(KEY_CACHE))
						cache = videoObject.getInt(KEY_CACHE);
					if (videoObject.has(KEY_ALLOW_SKIP))
						allowSkip = videoObject.getInt(KEY_ALLOW_SKIP);
					if (videoObject.has(KEY_AUTO_PLAY))
						autoPlay = videoObject.getInt(KEY_AUTO_PLAY) == 1;
					if (videoObject.has(KEY_KEEP_ASPECT_RATIO))
						keepAspectRatio = videoObject.getInt(KEY_KEEP_ASPECT_RATIO) == 1;

					if (videoObject.has(KEY_MEDIA_START_URLS))
						atStartUrls = videoObject.getJSONArray(KEY_MEDIA_START_URLS);
					if (videoObject.has(KEY_MEDIA_END_URLS))
						atEndUrls = videoObject.getJSONArray(KEY_MEDIA_END_URLS);
					if (videoObject.has(KEY_MEDIA_SKIP_URLS))
						atSkipUrls = videoObject.getJSONArray(KEY_MEDIA_SKIP_URLS);
					if (videoObject.has(KEY_MEDIA_REPLAY_URLS))
						atReplayUrls = videoObject.getJSONArray(KEY_MEDIA_REPLAY_URLS);

					if (videoObject.has(KEY_MEDIA_URL))
						mediaUrl = videoObject.getString(KEY_MEDIA_URL);

					if (videoObject.has(KEY_BACKGROUND_HTML))
						backgroundHtml = videoObject.getString(KEY_BACKGROUND_HTML);
					if (videoObject.has(KEY_STARTING_HTML))
						startingHtml = videoObject.getString(KEY_STARTING_HTML);
					if (videoObject.has(KEY_OVERLAY_HTML))
						overlayHtml = videoObject.getString(KEY_OVERLAY_HTML);
					if (videoObject.has(KEY_ENDING_HTML))
						endingHtml = videoObject.getString(KEY_ENDING_HTML);
					if (videoObject.has(KEY_INVITATION_HTML))
						invitationHtml = videoObject.getString(KEY_INVITATION_HTML);

					if (videoObject.has(KEY_MEDIA_PROGRESS_25_URLS))
						mediaProgress25Urls = videoObject.getJSONArray(KEY_MEDIA_PROGRESS_25_URLS);
					if (videoObject.has(KEY_MEDIA_PROGRESS_50_URLS))
						mediaProgress50Urls = videoObject.getJSONArray(KEY_MEDIA_PROGRESS_50_URLS);
					if (videoObject.has(KEY_MEDIA_PROGRESS_75_URLS))
						mediaProgress75Urls = videoObject.getJSONArray(KEY_MEDIA_PROGRESS_75_URLS);

					if (videoObject.has(KEY_ALLOW_MEDIA_NOTIFIER))
						allowMediaNotifier = videoObject.getInt(KEY_ALLOW_MEDIA_NOTIFIER);
					if (videoObject.has(KEY_MEDIA_NOTIFIER_PERCENT))
						mediaNotifierPercent = videoObject.getInt(KEY_MEDIA_NOTIFIER_PERCENT);

					if (videoObject.has(KEY_MEDIA_MUTE_URLS))
						mediaMuteUrls = videoObject.getJSONArray(KEY_MEDIA_MUTE_URLS);
					if (videoObject.has(KEY_MEDIA_UNMUTE_URLS))
						mediaUnmuteUrls = videoObject.getJSONArray(KEY_MEDIA_UNMUTE_URLS);
					if (videoObject.has(KEY_MEDIA_PAUSE_URLS))
						mediaPauseUrls = videoObject.getJSONArray(KEY_MEDIA_PAUSE_URLS);
					if (videoObject.has(KEY_MEDIA_RESUME_URLS))
						mediaResumeUrls = videoObject.getJSONArray(KEY_MEDIA_RESUME_URLS);

					if (videoObject.has(KEY_MEDIA_FULLSCREEN_URLS))
						mediaFullscreenUrls = videoObject.getJSONArray(KEY_MEDIA_FULLSCREEN_URLS);
					if (videoObject.has(KEY_MEDIA_EXIT_FULLSCREEN_URLS))
						mediaExitFullscreenUrls = videoObject.getJSONArray(KEY_MEDIA_EXIT_FULLSCREEN_URLS);
					if (videoObject.has(KEY_MEDIA_ACCEPT_INVITATION_URLS))
						mediaAcceptInvitationUrls = videoObject.getJSONArray(KEY_MEDIA_ACCEPT_INVITATION_URLS);

					// An explicit mediaId wins; otherwise it is derived from the mediaUrl bytes
					// through AppEncryption.sha1, and it stays null when the video object has
					// neither key. mediaUrl is read earlier in this block, so this fallback must
					// stay after the mediaUrl read.
					if (videoObject.has(KEY_MEDIA_ID))
						mediaId = videoObject.getString(KEY_MEDIA_ID);
					else {
						// default is SHA1 of mediaUrl
						if (mediaUrl != null)
							mediaId = AppEncryption.sha1(mediaUrl.getBytes());
					}

					// Read with getInt, so the value must fit in an int even though the field is a
					// long.
					if (videoObject.has(KEY_MEDIA_EXPIRY))
						mediaExpiry = videoObject.getInt(KEY_MEDIA_EXPIRY);

					// Debug-logs the three progress tracking arrays; they may be null at this
					// point if the keys were absent.
					AppLog.d("",
							AppDeviceParamaters.decode("") +
							mediaProgress25Urls + AppEncryption.decode("") +
							mediaProgress50Urls + AppDeviceParamaters.decode("") +
							mediaProgress75Urls);

				} // media object

			} catch (JSONException e) {
				AppLog.e("", AppEncryption.decode("") + e);
				return null;
			}

			// The video flag comes solely from whether the nested object supplied mediaUrl; a
			// video object without mediaUrl still yields video false, even though its cache, skip
			// and tracking settings were read.
			boolean video = (mediaUrl != null);
			ad = new AppAd();
			ad.setWidth(width);
			ad.setHeight(height);
			ad.setFullScreen(fullScreen);
			ad.setPositionX(positionX);
			ad.setPositionY(positionY);
			ad.setMaskAlpha(maskAlpha);
			// Each JSONArray, required or possibly null, goes through jsonArrayToArrayList, so
			// every list on the new ad is non-null and at worst empty.
			ad.setCloseTrackingUrls(jsonArrayToArrayList(closeTrackingUrls));
			ad.setClickTrackingUrls(jsonArrayToArrayList(clickTrackingUrls));
			ad.setHtml(html);
			ad.setVideo(video);
			ad.setCache(cache);
			ad.setCacheExpiry(cacheExpiry);
			ad.setAllowSkip(allowSkip);
			ad.setAutoPlay(autoPlay);
			ad.setKeepAspectRatio(keepAspectRatio);
			ad.setOrientation(orientation);

			ad.setMediaUrl(mediaUrl);
			// No local file exists yet for a freshly parsed ad, so mediaLocalPath and timeStamp
			// start as null and 0.
			ad.setMediaLocalPath(null);
			// html
			ad.setBackgroundHtml(backgroundHtml);
			ad.setStartingHtml(startingHtml);
			ad.setOverlayHtml(overlayHtml);
			ad.setEndingHtml(endingHtml);
			ad.setInvitationHtml(invitationHtml);

			ad.setTimeStamp(0);

			ad.setMediaStartUrls(jsonArrayToArrayList(atStartUrls));
			ad.setMediaEndUrls(jsonArrayToArrayList(atEndUrls));
			ad.setMediaSkipUrls(jsonArrayToArrayList(atSkipUrls));
			ad.setMediaReplayUrls(jsonArrayToArrayList(atReplayUrls));

			ad.setMediaMuteUrls(jsonArrayToArrayList(mediaMuteUrls));
			ad.setMediaUnmuteUrls(jsonArrayToArrayList(mediaUnmuteUrls));
			ad.setMediaPauseUrls(jsonArrayToArrayList(mediaPauseUrls));
			ad.setMediaResumeUrls(jsonArrayToArrayList(mediaResumeUrls));

			ad.setMediaFullscreenUrls(jsonArrayToArrayList(mediaFullscreenUrls));
			ad.setMediaExitFullscreenUrls(jsonArrayToArrayList(mediaExitFullscreenUrls));
			ad.setMediaAcceptInvitationUrls(jsonArrayToArrayList(mediaAcceptInvitationUrls));

			ad.setMediaProgress25Urls(jsonArrayToArrayList(mediaProgress25Urls));
			ad.setMediaProgress50Urls(jsonArrayToArrayList(mediaProgress50Urls));
			ad.setMediaProgress75Urls(jsonArrayToArrayList(mediaProgress75Urls));

			ad.setAllowMediaNotifier(allowMediaNotifier);
			ad.setMediaNotifierPercent(mediaNotifierPercent);

			ad.setMediaId(mediaId);
			ad.setMediaExpiry(mediaExpiry);

			ad.setDisplayOnComplete(displayOnComplete);

			ad.setOpenNative(openNative);
			ad.setResourceUrl(resourceUrl);
			ad.setCloseDelay(closeDelay);
			ad.setCloseSize(closeSize);
		}
		// Reaches here only with ad still null when dict was null, or with the fully set instance.
		return ad;
	}

	/**
	 * Never returns null: a null or empty array yields a new empty list. Elements whose getString
	 * throws are dropped instead of failing the call, so the result can be shorter than the array,
	 * e.g. a three-element array with one failing entry gives a two-element list.
	 */
	public static ArrayList<String> jsonArrayToArrayList(JSONArray array) {
		ArrayList<String> list = new ArrayList<String>();
		if (array == null || array.length() == 0) {
			return list;
		}
		// Order is preserved, so the list index matches the array index when no element is
		// skipped.
		for (int i = 0; i < array.length(); i++) {
			try {
				list.add(array.getString(i));
			} catch (Exception e) {
			}
		}
		return list;
	}

	/**
	 * Walks the string from its last character backwards, XORing characters alternately with 0x43
	 * and 0x5A. Trace for length 3: index 2 uses 0x43, index 1 uses 0x5A, index 0 uses 0x43; for
	 * length 4 index 0 would use 0x5A instead. Because XOR is its own inverse, applying it twice
	 * returns the input, and the output always has the input's length.
	 */
	public static String xorDecode(String data) {
		int keyDigit = 0x5A;// 0x5A
		int number = 0x43;// 0x43
		int length = data.length();
		char[] buffer = new char[length];
		// characters are xored alternately with the two keys, starting from the end
		while (--length >= 0) {
			// The pre-decrement in the loop test moves length to the current index before it is
			// used.
			buffer[length] = (char) (((char) data.charAt(length)) ^ number);
			// The second decrement handles the pair's other character; the break stops odd-length
			// strings once index 0 has been written with 0x43.
			if (--length < 0)
				break;
			buffer[length] = (char) (((char) data.charAt(length)) ^ keyDigit);
		}
		return new String(buffer);
	}

	/**
	 * Concatenates the main layout, caching and tracking values with separator strings; it calls
	 * toString() on most list fields directly, so it expects the non-null lists that
	 * createWithJsonData installs.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(AppDeviceParamaters.decode(""));
		sb.append(width).append(AppEncryption.decode(""));
		sb.append(height).append(AppDeviceParamaters.decode(""));
		sb.append(positionX).append(AppEncryption.decode(""));
		sb.append(positionY).append(AppDeviceParamaters.decode(""));
		sb.append(fullScreen).append(AppEncryption.decode(""));
		sb.append(maskAlpha).append(AppDeviceParamaters.decode(""));
		sb.append(cacheExpiry).append(AppEncryption.decode(""));

		sb.append(closeTrackingUrls).append(AppDeviceParamaters.decode(""));
		sb.append(clickTrackingUrls).append(AppEncryption.decode(""));

		sb.append(cacheExpiry).append(AppDeviceParamaters.decode(""));
		sb.append(timeStamp).append(AppEncryption.decode(""));
		sb.append(html).append(AppDeviceParamaters.decode(""));
		sb.append(mediaProgress25Urls.toString()).append(AppEncryption.decode(""));
		sb.append(mediaProgress50Urls.toString()).append(AppDeviceParamaters.decode(""));
		sb.append(mediaProgress75Urls.toString()).append(AppEncryption.decode(""));
		sb.append(mediaMuteUrls.toString()).append(AppDeviceParamaters.decode(""));
		sb.append(mediaUnmuteUrls.toString()).append(AppEncryption.decode(""));
		sb.append(mediaFullscreenUrls.toString()).append(AppDeviceParamaters.decode(""));
		sb.append(mediaExitFullscreenUrls.toString()).append(AppEncryption.decode(""));
		sb.append(mediaAcceptInvitationUrls.toString()).append(AppDeviceParamaters.decode(""));
		sb.append(mediaPauseUrls.toString()).append(AppEncryption.decode(""));
		sb.append(mediaResumeUrls.toString());

		return sb.toString();
	}

	public int getAllowMediaNotifier() {
		return allowMediaNotifier;
	}

	public int getAllowSkip() {
		return allowSkip;
	}

	public String getBackgroundHtml() {
		return backgroundHtml;
	}

	public int getCache() {
		return cache;
	}

	public long getCacheExpiry() {
		return cacheExpiry;
	}

	/**
	 * Getters hand back the stored list itself, so a caller that adds or removes URLs changes this
	 * ad's tracking list.
	 */
	public ArrayList<String> getClickTrackingUrls() {
		return clickTrackingUrls;
	}

	public int getCloseDelay() {
		return closeDelay;
	}

	public int getCloseSize() {
		return closeSize;
	}

	public ArrayList<String> getCloseTrackingUrls() {
		return closeTrackingUrls;
	}

	public String getEndingHtml() {
		return endingHtml;
	}

	public int getHeight() {
		return height;
	}

	public String getHtml() {
		return html;
	}

	public String getInvitationHtml() {
		return invitationHtml;
	}

	public float getMaskAlpha() {
		return maskAlpha;
	}

	public ArrayList<String> getMediaAcceptInvitationUrls() {
		return mediaAcceptInvitationUrls;
	}

	public ArrayList<String> getMediaEndUrls() {
		return mediaEndUrls;
	}

	public ArrayList<String> getMediaExitFullscreenUrls() {
		return mediaExitFullscreenUrls;
	}

	public long getMediaExpiry() {
		return mediaExpiry;
	}

	public ArrayList<String> getMediaFullscreenUrls() {
		return mediaFullscreenUrls;
	}

	public String getMediaId() {
		return mediaId;
	}

	public String getMediaLocalPath() {
		return mediaLocalPath;
	}

	public ArrayList<String> getMediaMuteUrls() {
		return mediaMuteUrls;
	}

	public int getMediaNotifierPercent() {
		return mediaNotifierPercent;
	}

	public ArrayList<String> getMediaPauseUrls() {
		return mediaPauseUrls;
	}

	public ArrayList<String> getMediaProgress25Urls() {
		return mediaProgress25Urls;
	}

	public ArrayList<String> getMediaProgress50Urls() {
		return mediaProgress50Urls;
	}

	public ArrayList<String> getMediaProgress75Urls() {
		return mediaProgress75Urls;
	}

	public ArrayList<String> getMediaReplayUrls() {
		return mediaReplayUrls;
	}

	public ArrayList<String> getMediaResumeUrls() {
		return mediaResumeUrls;
	}

	public ArrayList<String> getMediaSkipUrls() {
		return mediaSkipUrls;
	}

	public ArrayList<String> getMediaStartUrls() {
		return mediaStartUrls;
	}

	public ArrayList<String> getMediaUnmuteUrls() {
		return mediaUnmuteUrls;
	}

	public String getMediaUrl() {
		return mediaUrl;
	}

	public int getOrientation() {
		return orientation;
	}

	public String getOverlayHtml() {
		return overlayHtml;
	}

	public int getPositionX() {
		return positionX;
	}

	public int getPositionY() {
		return positionY;
	}

	public String getResourceUrl() {
		return resourceUrl;
	}

	public String getStartingHtml() {
		return startingHtml;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public int getWidth() {
		return width;
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	public boolean isDisplayOnComplete() {
		return displayOnComplete;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	public boolean isOpenNative() {
		return openNative;
	}

	/**
	 * True only when the factory found a mediaUrl, or when setVideo was called explicitly; the
	 * flag is not recomputed when setMediaUrl changes the URL later.
	 */
	public boolean isVideo() {
		return video;
	}

	public void setAllowMediaNotifier(int allowMediaNotifier) {
		this.allowMediaNotifier = allowMediaNotifier;
	}

	public void setAllowSkip(int allowSkip) {
		this.allowSkip = allowSkip;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setBackgroundHtml(String backgroundHtml) {
		this.backgroundHtml = backgroundHtml;
	}

	public void setCache(int cache) {
		this.cache = cache;
	}

	public void setCacheExpiry(long cacheExpiry) {
		this.cacheExpiry = cacheExpiry;
	}

	/**
	 * Setters store the given list reference as is and accept null, which the factory never passes
	 * but other callers could.
	 */
	public void setClickTrackingUrls(ArrayList<String> clickTrackingUrls) {
		this.clickTrackingUrls = clickTrackingUrls;
	}

	public void setCloseDelay(int closeDelay) {
		this.closeDelay = closeDelay;
	}

	public void setCloseSize(int closeSize) {
		this.closeSize = closeSize;
	}

	public void setCloseTrackingUrls(ArrayList<String> closeTrackingUrls) {
		this.closeTrackingUrls = closeTrackingUrls;
	}

	public void setDisplayOnComplete(boolean displayOnComplete) {
		this.displayOnComplete = displayOnComplete;
	}

	public void setEndingHtml(String endingHtml) {
		this.endingHtml = endingHtml;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public void setInvitationHtml(String invitationHtml) {
		this.invitationHtml = invitationHtml;
	}

	public void setKeepAspectRatio(boolean keepAspectRatio) {
		this.keepAspectRatio = keepAspectRatio;
	}

	public void setMaskAlpha(float maskAlpha) {
		this.maskAlpha = maskAlpha;
	}

	public void setMediaAcceptInvitationUrls(
			ArrayList<String> mediaAcceptInvitationUrls) {
		this.mediaAcceptInvitationUrls = mediaAcceptInvitationUrls;
	}

	public void setMediaEndUrls(ArrayList<String> mediaEndUrls) {
		this.mediaEndUrls = mediaEndUrls;
	}

	public void setMediaExitFullscreenUrls(
			ArrayList<String> mediaExitFullscreenUrls) {
		this.mediaExitFullscreenUrls = mediaExitFullscreenUrls;
	}

	public void setMediaExpiry(long mediaExpiry) {
		this.mediaExpiry = mediaExpiry;
	}

	public void setMediaFullscreenUrls(ArrayList<String> mediaFullscreenUrls) {
		this.mediaFullscreenUrls = mediaFullscreenUrls;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public void setMediaLocalPath(String mediaLocalPath) {
		this.mediaLocalPath = mediaLocalPath;
	}

	public void setMediaMuteUrls(ArrayList<String> mediaMuteUrls) {
		this.mediaMuteUrls = mediaMuteUrls;
	}

	public void setMediaNotifierPercent(int mediaNotifierPercent) {
		this.mediaNotifierPercent = mediaNotifierPercent;
	}

	public void setMediaPauseUrls(ArrayList<String> mediaPauseUrls) {
		this.mediaPauseUrls = mediaPauseUrls;
	}

	public void setMediaProgress25Urls(ArrayList<String> mediaProgress25Urls) {
		this.mediaProgress25Urls = mediaProgress25Urls;
	}

	public void setMediaProgress50Urls(ArrayList<String> mediaProgress50Urls) {
		this.mediaProgress50Urls = mediaProgress50Urls;
	}

	public void setMediaProgress75Urls(ArrayList<String> mediaProgress75Urls) {
		this.mediaProgress75Urls = mediaProgress75Urls;
	}

	public void setMediaReplayUrls(ArrayList<String> mediaReplayUrls) {
		this.mediaReplayUrls = mediaReplayUrls;
	}

	public void setMediaResumeUrls(ArrayList<String> mediaResumeUrls) {
		this.mediaResumeUrls = mediaResumeUrls;
	}

	public void setMediaSkipUrls(ArrayList<String> mediaSkipUrls) {
		this.mediaSkipUrls = mediaSkipUrls;
	}

	public void setMediaStartUrls(ArrayList<String> mediaStartUrls) {
		this.mediaStartUrls = mediaStartUrls;
	}

	public void setMediaUnmuteUrls(ArrayList<String> mediaUnmuteUrls) {
		this.mediaUnmuteUrls = mediaUnmuteUrls;
	}

	public void setMediaUrl(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public void setOpenNative(boolean openNative) {
		this.openNative = openNative;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setOverlayHtml(String overlayHtml) {
		this.overlayHtml = overlayHtml;
	}

	public void setPositionX(int positionX) {
		this.positionX = positionX;
	}

	public void setPositionY(int positionY) {
		this.positionY = positionY;
	}

	public void setResourceUrl(String resourceUrl) {
		this.resourceUrl = resourceUrl;
	}

	public void setStartingHtml(String startingHtml) {
		this.startingHtml = startingHtml;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * Sets the flag independently of mediaUrl, so callers changing either must keep the two
	 * consistent themselves.
	 */
	public void setVideo(boolean video) {
		this.video = video;
	}

	public void setWidth(int width) {
		this.width = width;
	}
}
