/*
 * Base for a pre- or post-reward prompt that shows either an MRAID rich-media interstitial or a
 * native dialog, and turns the user's choice into onUserResponse calls. display picks rich media
 * whenever an MraidConfig exists and otherwise the dialog. The interstitial is built through the
 * injected factory with this object as its listener, and it is shown when its loaded callback
 * arrives. Accept maps to true; reject, hide and load failure map to false, so more than one
 * response can arrive and subclasses must keep only the first.
 */
package com.zalvebex.ads;

import android.app.Activity;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.mraid.MRAIDInterstitial;
import com.zalvebex.mraid.MRAIDInterstitialListener;

import java.util.Date;

public abstract class RichMediaDialog implements MRAIDInterstitialListener {

    public static class MraidConfig {

        @NonNull
        public final String script;

        public MraidConfig(@NonNull String script) {
            this.script = script;
        }
    }

    /**
     * Holds the dialog texts. Each constructor fills either continueText or the yes/no pair and
     * leaves the other null, and createAndShowDialog tells the two kinds apart by whether
     * continueText is null.
     */
    public static class DialogConfig {
        public final String continueText;

        public final String yesText;
        public final String noText;

        @NonNull
        public final String message;

        public DialogConfig(@NonNull String continueText, @NonNull String message) {
            this.continueText = continueText;

            this.yesText = null;
            this.noText = null;

            this.message = message;
        }

        public DialogConfig(@NonNull String yesText, @NonNull String noText, @NonNull String message) {
            this.yesText = yesText;
            this.noText = noText;

            this.message = message;

            this.continueText = null;
        }
    }

    private static final String BASE_URL = "http://www.zalvebex.com";
    private static final int BACKGROUND_COLOR = Color.TRANSPARENT;

    @Nullable
    final MraidConfig mMraidConfig;
    @NonNull
    final DialogConfig mDialogConfig;

    private final MRaidInterstitialFactory mMraidInterstitialFactory;

    private final DialogFactory mDialogFactory;

    public RichMediaDialog(@Nullable MraidConfig mraidConfig, @NonNull DialogConfig dialogConfig,
                           @NonNull MRaidInterstitialFactory mraidInterstitialFactory, @NonNull DialogFactory dialogFactory) {

        mMraidConfig = mraidConfig;
        mDialogConfig = dialogConfig;
        mMraidInterstitialFactory = mraidInterstitialFactory;
        mDialogFactory = dialogFactory;
    }

    /**
     * Package-visible so preload and display share one instance. createMraidInterstitial sets it,
     * and mraidInterstitialLoaded shows it.
     */
    @Nullable
    MRAIDInterstitial mMraidInterstitial;

    private Date mStartTime;

    /** Called when the user responds to the rich media or dialog.
     *
     * @param isContinuing true if the user accepted, false if it was rejected or hidden. */
    protected abstract void onUserResponse(boolean isContinuing);

    void createAndShowDialog(Activity activity) {
        // With no continue text this is the yes/no offer built by the three-argument DialogConfig;
        // otherwise it is a confirmation showing the continue text.
        if (mDialogConfig.continueText == null) {
            mDialogFactory.showRewardedOfferDialog(activity, mDialogConfig.message, mDialogConfig.yesText, mDialogConfig.noText, this);
        }
        else {
            mDialogFactory.showRewardedConfirmationDialog(activity, mDialogConfig.continueText, mDialogConfig.message, this);
        }
    }

    void createAndShowRichMedia(Activity activity) {
        // Skips creation when preload already built the interstitial, so the one already loading
        // is kept rather than replaced.
        if (mMraidConfig!=null && mMraidInterstitial ==null) {
            createMraidInterstitial(activity);
        }
    }

    void createMraidInterstitial(Activity activity) {
        if (mMraidConfig!=null) {
            // Each call replaces mMraidInterstitial with a new instance from the factory. It
            // passes the fixed base URL, the config's script, a transparent background and this
            // object as the listener.
            mMraidInterstitial = mMraidInterstitialFactory.createInterstitial(activity, BASE_URL, mMraidConfig.script, BACKGROUND_COLOR, new String[0], this, null);
        }
    }

    /**
     * Shows the rich media interstitial if one is configured, otherwise a dialog.
     *
     * @param activity the activity.
     */
    void display(@NonNull Activity activity) {
        mStartTime = new Date();
        if (mMraidConfig!=null)
            createAndShowRichMedia(activity);
        else
            createAndShowDialog(activity);
    }

    @Override
    public void mraidInterstitialAcceptPressed(MRAIDInterstitial interstitial) {
        onUserResponse(true);
    }

    /**
     * A failed load counts as a rejection, so the subclass still receives a response.
     */
    @Override
    public void mraidInterstitialFailedToLoad(MRAIDInterstitial interstitial) {
        onUserResponse(false);
    }

    @Override
    public void mraidInterstitialHide(MRAIDInterstitial interstitial) {
        onUserResponse(false);
    }

    @Override
    public void mraidInterstitialLoaded(MRAIDInterstitial interstitial) {
        // Rich media reaches the screen only through this callback: createAndShowRichMedia merely
        // creates the interstitial, and showing happens here once loading completes.
        mMraidInterstitial.show();
    }

    @Override
    public void mraidInterstitialRejectPressed(MRAIDInterstitial interstitial) {
        onUserResponse(false);
    }

    @Override
    public void mraidInterstitialReplayVideoPressed(MRAIDInterstitial interstitial) {
    }

    @Override
    public void mraidInterstitialShow(MRAIDInterstitial interstitial) {
    }

}
