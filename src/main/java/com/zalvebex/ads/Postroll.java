/*
 * Post-reward screen that shows the rich media or dialog set up by RichMediaDialog and reports its
 * closing to the AdDisplayRequest given to display(activity, request). preload builds the
 * interstitial early, so the later display does not build a second one.
 */
package com.zalvebex.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Postroll extends RichMediaDialog {

    public Postroll(@Nullable MraidConfig mraidConfig, @NonNull DialogConfig dialogConfig,
                    @NonNull MRaidInterstitialFactory mraidInterstitialFactory, @NonNull DialogFactory dialogFactory) {
        super(mraidConfig, dialogConfig, mraidInterstitialFactory, dialogFactory);
    }

    @Nullable
    private AdDisplayRequest mAdDisplayRequest;
    private boolean mHasResponded;

    public void display(@NonNull Activity activity, @NonNull AdDisplayRequest request) {
        // Stored before display because onUserResponse reads it; calling display(activity) alone
        // leaves it null and the response is never forwarded.
        mAdDisplayRequest = request;
        display(activity);
    }

    @Override
    protected void onUserResponse(boolean isContinuing) {
        // Latches the first response: a reject followed by a hide both call onUserResponse, but
        // onPostrollClosed runs only once per instance.
        if (!mHasResponded) {
            mHasResponded = true;
            if (mAdDisplayRequest != null)
                mAdDisplayRequest.onPostrollClosed();
        }
    }

    public void preload(@NonNull Activity activity) {
        createMraidInterstitial(activity);
    }

}
