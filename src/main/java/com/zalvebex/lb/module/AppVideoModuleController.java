/*
 * Shows one downloaded video ad inside an activity, with HTML pages for a background, an overlay,
 * a starting or ending page and an invitation, and fires the ad's tracking URLs at each playback
 * event. loadingModule resets per-ad state and launches AppModuleActivity;
 * displayModuleInCurrentActivity builds the view tree on the activity it is given. startPlayback
 * is invoked from onAppModuleLoaded when the loaded view is the overlay. Page commands arrive
 * through controlMedia and onLinkClick; completion, skip or an accepted invitation lead to
 * finishMedia or acceptInvitation, which swap in another page. Closing runs through onCloseClick
 * and destroyAd, while the static pendingDownloads map, shared by all instances, tracks media
 * downloads started by loadVideoFile.
 */
package com.zalvebex.lb.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.zalvebex.lb.advert.AppJSInterface;
import com.zalvebex.lb.advert.AppVideoView;
import com.zalvebex.lb.advert.AppWebView;
import com.zalvebex.lb.listener.AppModuleListener;
import com.zalvebex.lb.listener.AppModuleLoaderListener;
import com.zalvebex.lb.nativead.ATNativeAdCollection;
import com.zalvebex.lb.nativead.ATNativeAdOptions;
import com.zalvebex.lb.track.AppTracker;
import com.zalvebex.lb.util.AppDeviceParamaters;
import com.zalvebex.lb.util.AppEncryption;
import com.zalvebex.lb.util.AppExceptionHandler;
import com.zalvebex.lb.util.AppLog;
import com.zalvebex.lb.util.AppMediaDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map.Entry;

/**
 * Video player controller: drives an AppVideoView together with its HTML
 * background, overlay and interstitial pages, using AppModuleCache for the
 * downloaded media.
 */
public class AppVideoModuleController extends AppModuleControllerBase {

    /**
     * rootLayout is the view added to the activity and holds the background page, the video and
     * contentContainer in that order, so later children draw on top; contentContainer holds the
     * overlay, the current content page and the close button.
     */
    private RelativeLayout rootLayout, contentContainer;
    private AppVideoView videoView;
    private AppWebView backgroundView, overlayView, contentView;
    /**
     * playing gates pause() and the fullscreen trackers in updateLayout and is cleared only by
     * resetPlayback; paused gates resume(); skipRequested lets onPrepared start the skip timer
     * when the page asked for it before the player was ready; activityStarted decides whether
     * destroyAd finishes the activity.
     */
    private boolean playing, paused, activityStarted, skipRequested, started;
    /**
     * completed is set on natural completion or when skip or accept-invitation trackers fire;
     * endTracked marks that end trackers fired; finishNotified stops finishMedia from notifying
     * the listener after its first call.
     */
    private boolean prepared, completed, endTracked, finishNotified;
    /**
     * Holds the progress runnable created in onPrepared so replayVideo can post it again after it
     * has stopped itself.
     */
    private Runnable progressPoller;
    /**
     * Each quartile tracker fires at most once per playback; once all three are true the poller
     * stops reposting itself.
     */
    private boolean progress25Tracked, progress50Tracked, progress75Tracked;
    /**
     * Guards onMediaFinished so the listener hears it at most once per load, whether the progress
     * poller or finishMedia gets there first; replayVideo does not clear it.
     */
    private boolean mediaNotified = false;
    /**
     * True while an ending or invitation page is on screen; startPlayback and replayVideo clear it
     * again.
     */
    private boolean endingDisplayed;
    /**
     * Set by the error listener and cleared by onPrepared; while true, finishMedia skips end
     * trackers and reports false to onMediaFinished.
     */
    private boolean hasError;
    /**
     * Makes showSkipTimer run once per playback, from whichever of the skip action or onPrepared
     * comes second; replayVideo clears it.
     */
    private boolean skipCountdownStarted;

    /**
     * Static, so downloads are visible to every controller; keys are the placement, a decoded
     * string and the ad timestamp concatenated, and onCompleted removes the entry whatever the
     * download outcome.
     */
    private static HashMap<String, AppAd> pendingDownloads = new HashMap<String, AppAd>();

    private AppModuleLoaderListener loaderListener;
    /**
     * Copied from the ad in loadingModule; they size contentContainer in updateLayout and fill the
     * default starting page.
     */
    private int width, height;
    /**
     * Captured by pause() and sent back to the overlay by resume(); both stay 0 until the first
     * pause.
     */
    int remainingSeconds;
    /**
     * Makes destroyModule run the close path at most once; loadingModule does not clear it, it
     * only logs when it is set.
     */
    private boolean destroyRequested = false;
    int skipSecondsLeft;
    /**
     * Result of loadPageHtml(false) on the non-autoplay path; it stays true on the autoplay path.
     */
    boolean pageLoaded = true;

    /**
     * Only the loader listener is kept; the context argument is not stored.
     */
    public AppVideoModuleController(Context c, AppModuleLoaderListener listener) {
        loaderListener = listener;
    }

    /**
     * Adds the close control to the top-right of contentContainer, either at once or after a
     * spinning placeholder has shown for the ad's close delay, and sets the base-class loaded flag
     * only when the real button is in place. Each call adds a new control.
     */
    private void addCloseButton() {
        final int wCloseButton = ad.getCloseSize();
        final int hCloseButton = ad.getCloseSize();
        ViewGroup.MarginLayoutParams layout = new ViewGroup.MarginLayoutParams(
                wCloseButton, hCloseButton);
        // Top and right margins are 10% of the button size in integer pixels; a close size of 50
        // gives 50 * 10 / 100 = 5.
        layout.setMargins(0, hCloseButton * 10 / 100, wCloseButton * 10 / 100,
                0);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                layout);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        final ImageButton myCloseButton = new ImageButton(activity);
        myCloseButton.setScaleType(ScaleType.FIT_CENTER);
        myCloseButton.setPadding(0, 0, 0, 0);
        myCloseButton.setBackgroundColor(Color.TRANSPARENT);
        // A tap runs the same path as a page close: close trackers fire and the ad is destroyed.
        myCloseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onCloseClick(contentView);
            }
        });
        // BitmapFactory.decodeFile returns null when the file can't be decoded, which leaves the
        // button without an image but still clickable.
        Bitmap close = BitmapFactory
                .decodeFile(AppModuleCache.getResourceFolder() + ATNativeAdOptions.unscramble("")
                        + AppModuleCache.CLOSE_IMAGE);
        myCloseButton.setImageBitmap(close);

        if (ad.getCloseDelay() == 0) {
            contentContainer.addView(myCloseButton, params);
            loaded = true;
        }

        else {

            Drawable loadingImage = Drawable.createFromPath(AppModuleCache
                    .getResourceFolder() + AppAd.xorDecode("") + AppModuleCache.LOAD_IMAGE);
            final ImageView loadingButton = new ImageView(activity);

            loadingButton.setScaleType(ScaleType.FIT_CENTER);
            loadingButton.setPadding(0, 0, 0, 0);
            loadingButton.setBackgroundDrawable(loadingImage);
            // One full turn around the view's centre every 2000 ms; a repeat count of -1 is
            // Animation.INFINITE, so it spins until clearAnimation in the delayed runnable.
            RotateAnimation anim = new RotateAnimation(0, 360,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
            anim.setDuration(2000);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(-1);
            anim.setRepeatMode(Animation.RESTART);
            loadingButton.startAnimation(anim);
            // The empty listener makes the placeholder consume taps so they don't fall through to
            // the page beneath.
            loadingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // swallow clicks while the close button is delayed
                }
            });
            contentContainer.addView(loadingButton, params);
            // The delay is in seconds: a close delay of 5 posts the swap 5000 ms later on this
            // controller's handler, reusing the same layout params so the button takes the
            // placeholder's place.
            handler.postDelayed(new Runnable() {
                public void run() {
                    loadingButton.clearAnimation();
                    contentContainer.removeView(loadingButton);
                    contentContainer.addView(myCloseButton, params);
                    loaded = true;
                }
            }, ad.getCloseDelay() * 1000);
        }
    }

    /**
     * Fires every media-start URL; an exception from one URL is swallowed so the rest still fire.
     * Only startPlayback calls it, while replayVideo uses the replay URLs.
     */
    private void trackStartUrls() {
        ArrayList<String> list = ad.getMediaStartUrls();
        AppLog.d("", AppAd.xorDecode("") + list);
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    trackUrl(list.get(i));
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A prefix match: true if any pending key starts with the placement followed by the decoded
     * string, whatever timestamp follows it.
     */
    public static boolean isPlacementDownloading(String placement) {
        for (Entry<String, AppAd> entry : pendingDownloads.entrySet())
            if (entry.getKey().indexOf(placement + ATNativeAdOptions.unscramble("")) == 0)
                return true;
        return false;
    }

    /**
     * An exact match: true only if placement, the AppAd.xorDecode string and fileName concatenate
     * to a stored key, so fileName must be the text form of the timestamp that loadVideoFile used.
     */
    public static boolean isVideoDownloading(String placement, String fileName) {
        for (Entry<String, AppAd> entry : pendingDownloads.entrySet())
            if (entry.getKey().equals(placement + AppAd.xorDecode("") + fileName))
                return true;
        return false;
    }

    /**
     * Starts a background download of the ad's media into its cache file and returns false in
     * every case; the outcome reaches the caller only through moduleLoader.onModuleCompleted,
     * which is called with the same flags on failure and on success.
     */
    public static boolean loadVideoFile(final AppAd ad, final String placement,
            final AppModuleLoader moduleLoader, final boolean fromLoaderQueue,
            final boolean originalCachedStatus) {
        AppMediaDownloader.AppMediaDownloaderListener downloaderListener = new AppMediaDownloader.AppMediaDownloaderListener() {
            @Override
            public void onCompleted(String filePath) {
                // Removes the pending entry first, so isPlacementDownloading and
                // isVideoDownloading stop reporting this download before the loader is told.
                if (pendingDownloads.get(placement + ATNativeAdCollection.unscramble("") + ad.getTimeStamp()) != null)
                    pendingDownloads.remove(placement + ATNativeAdCollection.unscramble("") + ad.getTimeStamp());
                // A null path means the download failed: the ad is neither updated nor saved, but
                // the loader is still notified.
                if (filePath == null) {
                    AppLog.e("",
                            ATNativeAdCollection.unscramble(""));
                    if (moduleLoader != null) {
                        moduleLoader.onModuleCompleted(
                                "", fromLoaderQueue,
                                originalCachedStatus);
                    }
                } else {
                    // The local path is set before saving so the cached ad points at the
                    // downloaded file, which createVideoView later plays through
                    // getMediaLocalPath.
                    ad.setMediaLocalPath(filePath);
                    File file = AppModuleCache.getFileName(placement, ad, "");
                    AppModuleCache.saveEncryptedAd(file, ad);
                    if (moduleLoader != null) {
                        moduleLoader.onModuleCompleted("", fromLoaderQueue,
                                originalCachedStatus);
                    }
                }
            }
        };
        // With a timestamp of 0 nothing is downloaded, no entry is recorded and the loader
        // listener is never called.
        if (ad.getTimeStamp() != 0) {
            File file = AppModuleCache.getFileName(placement, ad, "");
            AppMediaDownloader.getInstance().downloadFileInBackground(
                    ad.getMediaUrl(), file.getParent(), file.getName(), downloaderListener);
            pendingDownloads.put(placement + AppAd.xorDecode("") + ad.getTimeStamp(), ad);
        }
        return false;
    }

    /**
     * Clears the saved pause position so the next start begins at zero, hides the video and the
     * overlay, and stops the player; used before showing the ending or invitation page.
     */
    void resetPlayback() {
        videoView.setLastPausedPosition(0);
        setVideoHidden(true);
        videoView.stopPlayback();
        playing = false;
    }

    /**
     * Without a connection it shows the internet dialog and goes through destroyModule, so close
     * trackers still fire. Otherwise it shows the invitation page; if the ad has no invitation
     * HTML it reports a click with a null URL and destroys the ad.
     */
    void acceptInvitation() {
        AppLog.d("", AppAd.xorDecode(""));
        resetPlayback();
        if (!AppTracker.isInternetAvailable(activity.getApplicationContext()))
        {
            AppWebView.showInternetDialog(activity.getApplicationContext());
            destroyModule();
            return;
        }
        boolean ok = showInvitation();
        if (!ok) {
            try {
                onClicked(globalListener,
                        placementId, null);
                destroyAd();
            } catch (Exception e) {
                AppLog.printStackTrace("", e);
            }
        }
        // These trackers fire even when the invitation was missing and the ad was destroyed above,
        // because the ad object is still referenced; any URL present also sets completed.
        ArrayList<String> list = ad.getMediaAcceptInvitationUrls();
        AppLog.d("", ATNativeAdOptions.unscramble("") + list);
        if (list != null && list.size() > 0) {
            completed = true;
            for (int i = 0; i < list.size(); i++) {
                try {
                    String url = list.get(i);
                    AppLog.i("",
                            AppAd.xorDecode("") + url);
                    trackUrl(url);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Detaches all children from both layouts, logging any failure, then destroys the three web
     * views and stops the video on the UI thread. Nulling the fields makes the null checks in
     * pause, resume, setMuted and the progress poller stop acting on released views.
     */
    void releaseViews() {
        try {
            if (contentContainer != null)
                contentContainer.removeAllViews();
            if (rootLayout != null)
                rootLayout.removeAllViews();
        } catch (Exception e) {
            AppLog.e("", ATNativeAdOptions.unscramble("") + e.getMessage());
        }
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (contentView != null) {
                        contentView.destroy();
                        contentView = null;
                    }
                    if (backgroundView != null) {
                        backgroundView.destroy();
                        backgroundView = null;
                    }
                    if (overlayView != null) {
                        overlayView.destroy();
                        overlayView = null;
                    }
                    if (videoView != null) {
                        videoView.stopPlayback();
                        videoView = null;
                    }
                }

            });
        } catch (Exception e) {
            AppLog.e("", AppAd.xorDecode("") + e.getMessage());
        }
    }

    /**
     * GONE also removes the page from layout; contentView must be non-null here.
     */
    void setContentHidden(boolean hidden) {
        int visibility = hidden ? View.GONE : View.VISIBLE;
        contentView.setVisibility(visibility);
    }

    /**
     * The loader is told the module is displayed before the activity is launched.
     */
    boolean displayInActivity(Context context) {
        loaderListener.onModuleDisplayed(true);
        launchActivity(context);
        return true;
    }

    boolean showInActivity(Context context) {
        displayInActivity(context);
        return true;
    }

    /**
     * Replaces the content page with the ending page (ending true) or the starting page. A missing
     * ending page returns false with nothing shown; a missing starting page falls back to a
     * formatted default page and also returns false, while the page is still shown. Only the ad's
     * own HTML returns true.
     */
    boolean loadPageHtml(boolean ending) {
        AppLog.d("", AppAd.xorDecode("") + ending);
        boolean success = false;
        // The old page is detached first, so the null check below always creates a fresh
        // AppWebView.
        if (contentView != null) {
            contentContainer.removeView(contentView);
            contentView = null;
        }
        String html = "";
        if (ending) {
            html = ad.getEndingHtml();
            if (html == null || "".equals(html)) {
                return false;
            } else {
                success = true;
            }
        } else {
            html = ad.getStartingHtml();
            if (html == null || "".equals(html)) {
                // The template receives height before width: an ad 320 wide and 480 tall is
                // formatted with (480, 320).
                html = String.format(ATNativeAdOptions.unscramble(""), height, width);
            } else {
                success = true;
            }
        }
        AppLog.d("", AppAd.xorDecode(""));
        if (contentView == null) {
            contentView = new AppWebView(activity, this);
            contentView.setBackgroundColor(Color.TRANSPARENT);
            contentView.setVisibilityControl(false);
            contentView.setOpenNative(ad.isOpenNative());
            // -1 is MATCH_PARENT, so the page fills contentContainer.
            LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
            contentContainer.addView(contentView, params);
            contentView.requestFocus();
        }
        setContentHidden(false);

        // Every page load also adds a close control, delayed by the ad's close delay.
        addCloseButton();
        contentView.setLoadingURL(null);
        loadHtml(contentView, html);
        // Blanking the overlay keeps its countdown from showing over the ending page.
        if (ending) {
            endingDisplayed = true;
            AppLog.d("",
                    ATNativeAdOptions.unscramble(""));

            if (overlayView != null)
                overlayView.clearView();

        }

        return success;

    }

    /**
     * Deletes the files that share this ad's timestamp in the placement's cache; any exception
     * yields false. destroyAd ignores the result.
     */
    boolean deleteCachedVideo() {
        boolean success = true;
        try {
            File file = AppModuleCache.getFileName(placementId, ad, "");
            success = AppModuleCache.deleteFilesByTimeStampOfAdFile(file);

        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Sends the seconds to the overlay page by loading a URL built around the number; it does
     * nothing when there is no overlay.
     */
    void updateRemainingTime(int seconds) {
        if (overlayView != null) {
            overlayView.loadUrl(ATNativeAdOptions.unscramble("")
                    + seconds + AppAd.xorDecode(""));
        }
    }

    /**
     * Ends playback and shows the ending page; b true means the user skipped, false means the
     * media completed. Without a connection it shows the dialog and destroys the module; with no
     * ending HTML it reports a click with a null URL and destroys the ad, and tracking below still
     * runs.
     */
    void finishMedia(boolean b) {
        resetPlayback();
        if (!AppTracker.isInternetAvailable(activity.getApplicationContext()))
        {
            AppWebView.showInternetDialog(activity.getApplicationContext());
            destroyModule();
            return;
        }

        boolean ok = loadPageHtml(true);
        if (!ok) {
            try {
                onClicked(globalListener,
                        placementId, null);
                destroyAd();
            } catch (Exception e) {
                AppLog.printStackTrace("", e);
            }
        }

        // A skip fires the skip trackers and, when there are any, sets completed.
        if (b) {
            ArrayList<String> list = ad.getMediaSkipUrls();
            if (list != null && list.size() > 0) {
                completed = true;
                for (int i = 0; i < list.size(); i++) {
                    try {
                        String url = list.get(i);
                        AppLog.i("",
                                AppAd.xorDecode("") + url);
                        trackUrl(url);
                    } catch (Exception e) {
                    }
                }
            }
        }

        else {

            if (globalListener != null && hasError) {
            }

            // End trackers fire only when playback had no error; endTracked records that they
            // fired.
            ArrayList<String> list = ad.getMediaEndUrls();
            if (list != null && list.size() > 0 && !hasError) {
                endTracked = true;
                for (int i = 0; i < list.size(); i++) {
                    try {
                        String url = list.get(i);
                        AppLog.i("",
                                ATNativeAdOptions.unscramble("") + url);
                        trackUrl(url);
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Only a notifier percent of exactly 100 is handled here; lower percentages are handled by
        // the progress poller. The listener gets true only for a natural completion without error:
        // a skip or an error gives false.
        if (!finishNotified && ad.getAllowMediaNotifier() == 1) {

            if (ad.getMediaNotifierPercent() == 100 && !mediaNotified) {
                mediaNotified = true;

                if (globalListener != null) {
                    globalListener.onMediaFinished(!b && !hasError);
                }
                AppLog.ui(AppAd.xorDecode(""));
            }
        }

        // Both flags are set whatever happened above, so a later finishMedia, or the poller, never
        // notifies the listener again for this load.
        finishNotified = true;
        mediaNotified = true;

    }

    /**
     * Fires start trackers, starts the video and pushes both countdowns to the overlay from the
     * last paused position. With a 30000 ms video, a pause position of 0 and a 5 s skip time, it
     * sends 30 and 5.
     */
    boolean startPlayback() {
        trackStartUrls();
        videoView.start();
        playing = true;
        endingDisplayed = false;

        int remaining = (videoView.getDuration() - videoView
                .getLastPausedPosition()) / 1000;

        updateRemainingTime(remaining);

        // Integer division truncates toward zero: paused at 5400 ms with a 5 s skip time gives
        // -400 / 1000 = 0, which is still sent; paused at 8000 ms gives -3, which is not.
        int timeToAllowSkip = (videoView.getSkipAllowTime() * 1000 - videoView
                .getLastPausedPosition()) / 1000;

        if (timeToAllowSkip >= 0) {

            updateSkipCountdown(timeToAllowSkip);
        }
        return true;
    }

    /**
     * Marks the activity as started by this controller, so destroyAd finishes it.
     */
    boolean launchActivity(Context context) {
        AppModuleActivity.startActivity(context, this, ad);
        activityStarted = true;
        return true;
    }

    void setOverlayHidden(boolean hidden) {
        Log.d(ATNativeAdOptions.unscramble(""), AppAd.xorDecode("") + hidden);
        int visibility = hidden ? View.GONE : View.VISIBLE;
        if (overlayView != null) {
            overlayView.setVisibility(visibility);
        }
    }

    /**
     * Like loadPageHtml for the invitation page, without a close control or native-open setting.
     * With no invitation HTML it returns false after the old page has already been removed.
     */
    boolean showInvitation() {
        if (contentView != null) {
            contentContainer.removeView(contentView);
            contentView = null;
        }
        String html = ad.getInvitationHtml();

        if (html == null || "".equals(html)) {
            return false;
        }
        if (contentView == null) {
            contentView = new AppWebView(activity, this);
            contentView.setBackgroundColor(Color.TRANSPARENT);
            contentView.setVisibilityControl(false);
            LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
            contentContainer.addView(contentView, params);
            contentView.requestFocus();
        }
        setContentHidden(false);

        contentView.setLoadingURL(null);
        loadHtml(contentView, html);
        // The invitation counts as an ending screen, and the overlay is blanked for the same
        // reason as on the ending page.
        endingDisplayed = true;
        if (overlayView != null)
            overlayView.clearView();
        return true;
    }

    /**
     * Runs the command a page sends; branches are tested in order and the first string that
     * matches, ignoring case, wins. The branches show the overlay, skip to the end, reset
     * playback, mute, unmute, replay, start the skip timer, pause, resume, do nothing twice, and
     * accept the invitation.
     */
    @Override
    public void controlMedia(WebView webview, String action) {
        AppLog.i("",
                ATNativeAdOptions.unscramble("") + action);
        if (action.equalsIgnoreCase("")) {
            // The content page is hidden and the overlay rebuilt but left hidden; when the overlay
            // reports loaded, onAppModuleLoaded starts playback.
            setContentHidden(true);
            showOverlay();
            setOverlayHidden(true);
        }

        else if (action.equalsIgnoreCase("")) {
            // true makes finishMedia treat this as a skip: skip trackers instead of end trackers,
            // and false to onMediaFinished.
            finishMedia(true);
        }

        else if (action.equalsIgnoreCase("")) {
            resetPlayback();
        }

        else if (action.equalsIgnoreCase("")) {
            setMuted(true);
        }

        else if (action.equalsIgnoreCase("")) {
            setMuted(false);
        }

        else if (action.equalsIgnoreCase("")) {
            // The ending page is hidden after replay has made the video visible again.
            replayVideo();
            setContentHidden(true);
        }

        else if (action.equalsIgnoreCase("")) {
            // The request is remembered even before preparation; in that case onPrepared starts
            // the timer. The duration is sent in whole seconds, so 15500 ms becomes 15.
            skipRequested = true;
            if (!skipCountdownStarted && prepared && videoView != null) {
                skipCountdownStarted = true;
                int allow = ad.getAllowSkip();
                int duration = videoView.getDuration() / 1000;
                showSkipTimer(allow, duration);
            }
        }

        else if (action.equalsIgnoreCase("")) {
            AppLog.d("",
                    AppAd.xorDecode(""));
            pause();
        }

        else if (action.equalsIgnoreCase("")) {
            AppLog.d("",
                    ATNativeAdOptions.unscramble(""));
            resume();
        }

        else if (action.equalsIgnoreCase("")) {
        }

        else if (action.equalsIgnoreCase("")) {
        }

        else if (action.equalsIgnoreCase("")) {
            acceptInvitation();
        }

    }

    /**
     * Restarts from zero, makes the video visible, reloads the overlay HTML and fires replay
     * trackers. Each time onAppModuleLoaded is called for the reloaded overlay, startPlayback runs
     * again. mediaNotified is not cleared, so the listener is not told of the media finishing a
     * second time.
     */
    boolean replayVideo() {

        setVideoHidden(false);
        videoView.seekTo(0);
        videoView.start();
        skipRequested = false;
        skipCountdownStarted = false;
        String overlay = ad.getOverlayHtml();
        if (overlayView != null) {

            if (overlay != null && overlay.length() > 0) {
                overlayView.setLoadingURL(null);
                loadHtml(overlayView, overlay);
            }
        }

        playing = true;
        endingDisplayed = false;
        // The poller stops only after all three quartiles fire. If that happened it is posted
        // again; otherwise it is still running and a second copy is avoided. A replay at 60% has
        // fired only 25 and 50, so it is not reposted, and both fire again after the reset.
        boolean pollerStopped = progress25Tracked && progress50Tracked && progress75Tracked;
        progress25Tracked = false;
        progress50Tracked = false;
        progress75Tracked = false;
        if (pollerStopped && progressPoller != null)
            videoView.post(progressPoller);
        ArrayList<String> list = ad.getMediaReplayUrls();
        AppLog.d("",
                ATNativeAdOptions.unscramble("") + list);
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                AppLog.d("",
                        AppAd.xorDecode("")
                                + list.get(i));
                trackUrl(list.get(i));
            }
        }
        return true;
    }

    /**
     * Tears down in order: views released, cached video deleted, invalid videos purged, loader
     * told the module is no longer displayed, and the activity finished only if this controller
     * launched it. onClosed is reported only if a page ever reported loaded.
     */
    public void destroyAd() {
        releaseViews();
        deleteCachedVideo();
        AppModuleCache.deleteInvalidVideos();
        if (loaderListener != null) {
            loaderListener.onModuleDisplayed(false);
        }
        if (activity != null) {
            if (activityStarted) {
                activity.finish();
            }
        }

        if (cached) {
            onClosed(globalListener, placementId);
        }
    }

    @Override
    public void destroyAd(WebView view) {
        AppLog.i("",
                ATNativeAdOptions.unscramble(""));
        destroyAd();
    }

    /**
     * Routes through onCloseClick so close trackers fire; the flag makes repeat calls do nothing.
     */
    @Override
    public void destroyModule() {
        if (!destroyRequested) {
            destroyRequested = true;
            onCloseClick(contentView);
        }
    }

    /**
     * Builds the ad screen on the given activity, or on the one already held when null is passed.
     * The Handler is bound to the calling thread's Looper. The background page goes in first so
     * the video draws over it; the container goes in last so pages sit on top.
     */
    public boolean displayModuleInCurrentActivity(Activity currentActivity) {
        if (currentActivity != null)
            activity = currentActivity;
        handler = new Handler();
        rootLayout = new RelativeLayout(activity);
        contentContainer = new RelativeLayout(activity);
        rootLayout.setBackgroundColor(Color.BLACK);
        // Mask alpha is a 0..1 fraction: 0.6 gives (int) 153.0 = 153. setBackgroundColor has just
        // installed a ColorDrawable, so getBackground is not null here.
        int alpha = (int) (255 * ad.getMaskAlpha());
        rootLayout.getBackground().setAlpha(alpha);
        showBackground();
        // On autoplay the overlay is loaded hidden, and its load callback starts playback;
        // otherwise the starting page is shown over the video and playback waits for a page
        // command.
        if (ad.isAutoPlay()) {
            createVideoView();
            showOverlay();
            setOverlayHidden(true);
        } else {
            createVideoView();
            pageLoaded = loadPageHtml(false);
            if (!pageLoaded) {

            }
        }
        rootLayout.addView(contentContainer);
        // updateLayout runs after the container is attached, because it resizes the container only
        // when rootLayout is its parent.
        updateLayout(activity.getResources().getConfiguration().orientation);
        LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        activity.addContentView(rootLayout, params);
        return true;
    }

    /**
     * Loads the overlay page into contentContainer and keeps it hidden. It returns false without
     * creating a view when there is no overlay HTML. An existing overlay view is reused, so it is
     * detached first: addView throws if the child already has a parent.
     */
    boolean showOverlay() {
        String html = ad.getOverlayHtml();
        if (html == null || html.length() == 0) {
            return false;
        }
        if (overlayView == null) {
            overlayView = new AppWebView(activity, this);
            overlayView.setVisibilityControl(false);
            overlayView.setBackgroundColor(Color.TRANSPARENT);
        }
        ViewGroup parent = (ViewGroup) overlayView.getParent();
        if (parent != null) {
            parent.removeView(overlayView);
        }
        LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentContainer.addView(overlayView, params);
        overlayView.setLoadingURL(null);
        loadHtml(overlayView, html);
        setOverlayHidden(true);
        return true;
    }

    /**
     * Creates the video view for the downloaded file and wires its player callbacks. The error and
     * prepared callbacks both store the MediaPlayer on the view, which setMuted needs.
     */
    @SuppressLint("NewApi")
    void createVideoView() {
        videoView = new AppVideoView(activity, ad);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AppLog.w("",
                        AppAd.xorDecode("") + what
                                + AppJSInterface.decodeString("") + extra);
                videoView.setMediaPlayer(mp);
                // Returning false leaves the error unhandled by this listener; the flag suppresses
                // end tracking in finishMedia.
                hasError = true;
                return false;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                AppLog.d("",
                        AppExceptionHandler.decode(""));
                videoView.setMediaPlayer(mp);

                hasError = false;
                prepared = true;
                // Starts the skip timer here when the page asked for a skip before the player was
                // ready.
                if (skipRequested && !skipCountdownStarted) {
                    skipCountdownStarted = true;
                    int allow = ad.getAllowSkip();
                    int duration = videoView.getDuration() / 1000;
                    showSkipTimer(allow, duration);
                }
                // Same countdown arithmetic as startPlayback, pushed again now that the duration
                // is known.
                int remaining = (videoView.getDuration() - videoView
                        .getLastPausedPosition()) / 1000;

                updateRemainingTime(remaining);

                int timeToAllowSkip = (videoView.getSkipAllowTime() * 1000 - videoView
                        .getLastPausedPosition()) / 1000;

                if (timeToAllowSkip >= 0) {

                    updateSkipCountdown(timeToAllowSkip);
                }

                // polls playback progress until all quartile trackers have fired; a replay
                // starts it again
                videoView.post(progressPoller = new Runnable() {

                    // Runs on the view's thread every 500 ms. ratio is position over duration: at
                    // 7600 ms of 30000 it is 0.253, so the 25% trackers fire. One poll past 0.75
                    // fires every quartile still pending in order, for example after a seek.
                    public void run() {

                        if (videoView != null) {
                            int progress = videoView.getCurrentPosition();
                            int duration = videoView.getDuration();
                            float ratio = (float) progress / duration;
                            
                            if (!mediaNotified
                                    && ad.getAllowMediaNotifier() == 1) {

                                // The notifier percent is compared with the progress percent:
                                // ratio 0.42 gives 42.0, so a setting of 40 notifies with true.
                                float displayPercent = 100 * ratio;
                                if (displayPercent >= ad
                                        .getMediaNotifierPercent()) {

                                    mediaNotified = true;
                                    if (globalListener != null) {
                                        globalListener.onMediaFinished(true);
                                    }
                                    AppLog.ui(AppEncryption.decode(""));
                                }

                            }

                            if (!progress25Tracked && ratio >= 0.25) {

                                AppLog.i("",
                                        AppExceptionHandler.decode(""));
                                progress25Tracked = true;
                                ArrayList<String> list25 = ad
                                        .getMediaProgress25Urls();

                                if (list25 != null && list25.size() > 0) {

                                    for (int i = 0; i < list25.size(); i++) {
                                        try {

                                            String url = list25.get(i);
                                            AppLog.i("", AppEncryption.decode("")
                                                    + url);
                                            trackUrl(url);
                                        } catch (Exception e) {
                                            AppLog.e(
                                                    "",
                                                    AppExceptionHandler.decode("")
                                                            + e.getMessage());
                                        }
                                    }
                                } else {

                                    AppLog.i("",
                                            AppEncryption.decode(""));
                                }

                            }

                            if (!progress50Tracked && ratio >= 0.5) {

                                AppLog.i("", AppExceptionHandler.decode(""));
                                progress50Tracked = true;
                                ArrayList<String> list50 = ad
                                        .getMediaProgress50Urls();

                                if (list50 != null && list50.size() > 0) {

                                    for (int i = 0; i < list50.size(); i++) {
                                        try {
                                            String url = list50.get(i);
                                            AppLog.i("", AppEncryption.decode("")
                                                    + url);
                                            trackUrl(url);
                                        } catch (Exception e) {
                                            AppLog.e(
                                                    "",
                                                    AppExceptionHandler.decode("")
                                                            + e.getMessage());
                                        }
                                    }
                                } else {
                                    AppLog.i("",
                                            AppEncryption.decode(""));
                                }

                            }

                            if (!progress75Tracked && ratio >= 0.75) {

                                AppLog.i("",
                                        AppExceptionHandler.decode(""));
                                progress75Tracked = true;
                                ArrayList<String> list75 = ad
                                        .getMediaProgress75Urls();

                                if (list75 != null && list75.size() > 0) {
                                    for (int i = 0; i < list75.size(); i++) {
                                        try {
                                            String url = list75.get(i);
                                            AppLog.i("", AppEncryption.decode("")
                                                    + url);
                                            trackUrl(url);
                                        } catch (Exception e) {
                                        }
                                    }
                                }

                            }

                            // Once all quartiles have fired the runnable is not reposted;
                            // replayVideo reposts it. A null videoView after releaseViews also
                            // ends the loop.
                            if (progress25Tracked && progress50Tracked
                                    && progress75Tracked) {

                            } else {

                                videoView.postDelayed(this, 500);
                            }

                        }

                    }
                });

            }
        });

        // The info listener only logs and returns false, and is registered only on API 17 and
        // above.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            videoView
                    .setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(MediaPlayer mp, int what, int extra) {
                            AppLog.w("",
                                    ATNativeAdCollection.unscramble("")
                                            + what + ATNativeAdCollection.unscramble("")
                                            + extra);
                            return false;
                        }
                    });
        }

        // Natural completion marks completed and ends with finishMedia(false), so end trackers
        // fire unless an error was flagged.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                AppLog.d("",
                        AppAd.xorDecode(""));
                completed = true;
                finishMedia(false);
            }
        });

        // Both cases use MATCH_PARENT. With aspect ratio kept the view is only centred; otherwise
        // it is also pinned to all four edges of rootLayout.
        LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        if (ad.isKeepAspectRatio()) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        rootLayout.addView(videoView, params);
        videoView.setVideoPath(ad.getMediaLocalPath());
    }

    /**
     * Showing or hiding the video also hides the overlay, in both cases.
     */
    void setVideoHidden(boolean hidden) {
        int visibility = hidden ? View.GONE : View.VISIBLE;
        videoView.setVisibility(visibility);
        setOverlayHidden(true);
    }

    /**
     * Hides the given page and the whole container, including overlay and close button;
     * showElements reverses it.
     */
    @Override
    public void hideElements(WebView view) {
        if (view != null)
            view.setVisibility(View.GONE);
        contentContainer.setVisibility(View.GONE);
    }

    @Override
    public boolean isDisplayOnComplete() {
        return ad.isDisplayOnComplete();
    }

    public boolean isEndingInterstitialDisplayed() {
        return endingDisplayed;
    }

    /**
     * Reports the cached flag, which onAppModuleLoaded sets when the first page of this load
     * finishes.
     */
    @Override
    public boolean isModuleLoaded() {
        return cached;
    }

    public boolean isVideoPlaying() {
        return playing;
    }

    /**
     * Sends the seconds until skipping is allowed to the overlay page through a built URL; it does
     * nothing without an overlay.
     */
    void updateSkipCountdown(int seconds) {
        if (overlayView != null) {
            overlayView.loadUrl(AppAd
                    .xorDecode("") + seconds
                    + ATNativeAdOptions.unscramble(""));
        }
    }

    /**
     * A null base URL makes WebView use about:blank as the page origin; MIME type and encoding
     * come from decoded strings.
     */
    void loadHtml(WebView view, String html) {
        view.loadDataWithBaseURL(null, html,
                AppAd.xorDecode(""),
                ATNativeAdOptions.unscramble(""), null);
    }

    /**
     * Loads the background page into rootLayout under the video; it returns false when the ad has
     * no background HTML. Unlike the other pages its web view background is not set transparent.
     */
    boolean showBackground() {

        String html = ad.getBackgroundHtml();

        if (html == null || html.length() == 0) {
            return false;
        }
        if (backgroundView == null) {
            backgroundView = new AppWebView(activity, this);
            backgroundView.setVisibilityControl(false);
        }
        ViewGroup parent = (ViewGroup) backgroundView.getParent();
        if (parent != null) {
            parent.removeView(backgroundView);
        }
        LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.addView(backgroundView, params);
        backgroundView.setLoadingURL(null);
        loadHtml(backgroundView, html);
        return true;
    }

    /**
     * Negative seconds or duration are logged and rejected with false. Otherwise it sends both
     * values to the overlay and returns true even when no overlay exists.
     */
    boolean showSkipTimer(int seconds, int duration) {
        if (seconds < 0 || duration < 0) {
            AppLog.e("",
                    ATNativeAdOptions.unscramble("")
                            + seconds
                            + AppAd.xorDecode("") + duration);
            return false;
        }
        String time = ATNativeAdOptions.unscramble("")
                + seconds + AppAd.xorDecode("") + duration
                + ATNativeAdOptions.unscramble("");
        if (overlayView != null)
            overlayView.loadUrl(time);
        return true;
    }

    /**
     * openInActivity, showInActivity and displayInActivity chain into launchActivity, each
     * returning true.
     */
    boolean openInActivity(Context context) {
        showInActivity(context);
        return true;
    }

    /**
     * Writes the ad, encrypted, to the same cache file that loadVideoFile saves to and returns the
     * save result.
     */
    boolean saveAdToCache(String placement, AppAd ad) {
        File file = AppModuleCache.getFileName(placement, ad, "");
        return AppModuleCache.saveEncryptedAd(file, ad);
    }

    /**
     * Needs the MediaPlayer stored by onPrepared or onError, so before either it returns false and
     * fires nothing. Volume is 0 or 1 on both channels; a setVolume failure is logged, yet the
     * call still returns true and fires the mute or unmute trackers.
     */
    boolean setMuted(boolean mute) {
        boolean success = false;
        if (videoView != null) {
            MediaPlayer mediaPlayer = videoView.getMediaPlayer();
            if (mediaPlayer != null) {
                float level = mute ? 0.0f : 1f;

                try {
                    mediaPlayer.setVolume(level, level);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.printStackTrace("", e);
                }

                success = true;
                if (mute) {

                    ArrayList<String> list = ad.getMediaMuteUrls();
                    AppLog.d("",
                            ATNativeAdOptions.unscramble("")
                                    + list);
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            trackUrl(list.get(i));
                        }
                    }
                } else {

                    ArrayList<String> list = ad.getMediaUnmuteUrls();
                    AppLog.d("",
                            AppAd.xorDecode("")
                                    + list);
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            trackUrl(list.get(i));
                        }
                    }
                }
            }
        }

        return success;
    }

    /**
     * Resets per-ad state and opens the activity. ad is replaced before the argument check, so a
     * null newAd leaves the controller holding null. prepared, hasError and the skip flags are not
     * reset here.
     */
    @Override
    public void loadingModule(Context context, String placement, AppAd newAd) {
        failed = false;
        cached = false;
        closed = false;
        placementId = placement;
        playing = false;
        paused = false;
        activityStarted = false;
        started = false;
        completed = false;
        endTracked = false;
        finishNotified = false;
        progress25Tracked = false;
        progress50Tracked = false;
        progress75Tracked = false;
        mediaNotified = false;
        endingDisplayed = false;
        if (destroyRequested) {
            AppLog.d("", AppAd.xorDecode(""));
        }
        ad = newAd;
        if (context == null || placement == null || newAd == null) {
            AppLog.e("", ATNativeAdOptions.unscramble(""));

            return;
        } else {
            // Width and height are taken before the activity opens so layout can use them.
            height = ad.getHeight();
            width = ad.getWidth();
            boolean ok = openInActivity(context);
            if (!ok) {

            }
        }
    }

    /**
     * The first page of any kind to load marks the module cached, tells the loader it completed
     * and reports onLoaded; an overlay load also starts playback each time it is reported.
     */
    @Override
    public void onAppModuleLoaded(WebView v) {
        if (!cached) {
            cached = true;
            loaderListener.onModuleCompleted("", moduleToCacheRequest, false);
            onLoaded(globalListener, placementId);
        }
        if (v == overlayView) {
            AppLog.d("",
                    ATNativeAdOptions.unscramble(""));
            startPlayback();
        }
    }

    /**
     * Fires every close tracker, ignoring failures per URL, then destroys the ad; the web view
     * argument is not used.
     */
    @Override
    public void onCloseClick(WebView webViewClient) {
        AppLog.d("", ATNativeAdOptions.unscramble(""));
        ArrayList<String> list = ad.getCloseTrackingUrls();
        AppLog.d("",
                AppAd.xorDecode("")
                        + list);
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    AppLog.d("",
                            ATNativeAdOptions.unscramble("")
                                    + list.get(i));
                    trackUrl(list.get(i));
                } catch (Exception e) {
                }
            }
        }
        destroyAd();
    }

    /**
     * Click trackers fire for a link in any page. An overlay click also pauses the video before
     * reporting it; a content-page click is only reported; links in other pages, such as the
     * background, are only tracked.
     */
    @Override
    public void onLinkClick(WebView view, String url) {
        AppLog.d("",
                ATNativeAdOptions.unscramble("") + url);
        ArrayList<String> list = ad.getClickTrackingUrls();
        AppLog.d("",
                AppAd.xorDecode("")
                        + list);
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    AppLog.d("",
                            ATNativeAdOptions.unscramble("")
                                    + list.get(i));
                    trackUrl(list.get(i));
                } catch (Exception e) {
                }
            }
        }

        if (view == overlayView) {

            pause();
            if (globalListener != null) {

                onClicked(globalListener, placementId, url);
            }
        }

        else if (view == contentView) {
            if (globalListener != null) {

                onClicked(globalListener, placementId, url);
            }

        }
    }

    /**
     * Acts only while a video exists and is playing. Both countdowns are rounded from the current
     * position: at 12400 ms of 30000 with a 5 s skip time, remaining is 17.6, rounded to 18, and
     * skip is -7.4, rounded to -7. playing stays true, so another pause repeats the pause
     * trackers.
     */
    @Override
    public void pause() {

        if (videoView != null && playing) {
            paused = true;
            videoView.onPause();
            remainingSeconds = Math.round((float) (videoView.getDuration() - videoView
                    .getCurrentPosition()) / 1000);
            skipSecondsLeft = Math
                    .round((float) (videoView.getSkipAllowTime() * 1000 - videoView
                            .getCurrentPosition()) / 1000);

            AppLog.d("",
                    ATNativeAdOptions.unscramble("")
                            + remainingSeconds);
            ArrayList<String> list = ad.getMediaPauseUrls();
            AppLog.d("",
                    AppAd.xorDecode("")
                            + list);
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    try {

                        trackUrl(list.get(i));
                    } catch (Exception e) {

                    }
                }
            }
        }

    }

    /**
     * The player resumes and resume trackers fire only after a pause, but the overlay countdowns
     * are sent on every call, using the last values pause() captured (0 if it never ran).
     */
    @Override
    public void resume() {
        if (videoView != null && paused) {
            paused = false;
            videoView.onResume();
            ArrayList<String> list = ad.getMediaResumeUrls();
            AppLog.d("",
                    AppAd.xorDecode("")
                            + list);
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    try {
                        trackUrl(list.get(i));
                    } catch (Exception e) {

                    }
                }
            }
        }

        updateRemainingTime(remainingSeconds);

        // A negative value means skipping was already allowed at pause time, so no countdown is
        // sent.
        if (skipSecondsLeft >= 0) {
            updateSkipCountdown(skipSecondsLeft);
        }

    }

    @Override
    public void setListener(AppModuleListener listener) {
        // globalListener is the base-class field used by onLoaded, onClicked, onClosed and
        // onMediaFinished.
        globalListener = listener;
    }

    @Override
    public void setLoading(WebView webView, boolean loading) {
    }

    @Override
    public void showElements(WebView view) {
        if (view != null)
            view.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Centres a width-by-height container on the screen with margins, swapping the dimensions when
     * the orientation disagrees with the ad's shape. On a 1080x1920 portrait screen an ad 480 wide
     * and 320 tall becomes 320x480 with margins (1080-320)/2 = 380 and (1920-480)/2 = 720. Any
     * exception is logged.
     */
    public void updateLayout(int orientation) {
        try {
            int screenSize[] = AppDeviceParamaters.getScreenWidthHeight(activity);
            int screenWidth = screenSize[0];
            int screenHeight = screenSize[1];
            // Portrait with a wide ad, or landscape with a tall ad, takes the swapped branch; a
            // square ad never does.
            if ((orientation == Configuration.ORIENTATION_PORTRAIT && width > height)
                    || (orientation == Configuration.ORIENTATION_LANDSCAPE && width < height)) {
                ViewGroup.MarginLayoutParams layout = new ViewGroup.MarginLayoutParams(
                        height, width);
                layout.setMargins((screenWidth - height) / 2, (screenHeight - width) / 2, 0, 0);
                LayoutParams params = new RelativeLayout.LayoutParams(layout);
                if (contentContainer.getParent() == rootLayout) {
                    rootLayout.updateViewLayout(contentContainer, params);
                }
            } else {
                ViewGroup.MarginLayoutParams layout = new ViewGroup.MarginLayoutParams(
                        width, height);
                layout.setMargins((screenWidth - width) / 2, (screenHeight - height) / 2, 0, 0);
                LayoutParams params = new RelativeLayout.LayoutParams(layout);
                if (contentContainer.getParent() == rootLayout) {
                    rootLayout.updateViewLayout(contentContainer, params);
                }
            }
            // Fullscreen trackers depend on orientation alone: while playing, portrait fires
            // exit-fullscreen URLs and any other orientation fires fullscreen URLs.
            if (playing) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ArrayList<String> list = ad.getMediaExitFullscreenUrls();
                    AppLog.d("",
                            ATNativeAdOptions.unscramble("")
                                    + list);
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            AppLog.d("",
                                    AppAd.xorDecode("")
                                            + list.get(i));
                            trackUrl(list.get(i));
                        }
                    }
                } else {
                    ArrayList<String> list = ad.getMediaFullscreenUrls();
                    AppLog.d("",
                            ATNativeAdOptions.unscramble("")
                                    + list);
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            AppLog.d("",
                                    AppAd.xorDecode("")
                                            + list.get(i));
                            trackUrl(list.get(i));
                        }
                    }
                }
            }
        }

        catch (Exception e) {
            AppLog.printStackTrace("", e);

        }
    }

}
