/*
 * Pre-reward offer screen that shows the rich media or yes/no dialog from RichMediaDialog and
 * forwards whether the user accepted to the AdDisplayRequest given to display(activity, request).
 */
package com.zalvebex.ads;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Preroll extends RichMediaDialog {

    public Preroll(@Nullable MraidConfig mraidConfig, @NonNull DialogConfig dialogConfig,
                   @NonNull MRaidInterstitialFactory mraidInterstitialFactory, @NonNull DialogFactory dialogFactory) {
        super(mraidConfig, dialogConfig, mraidInterstitialFactory, dialogFactory);
    }

    @Nullable
    private AdDisplayRequest mAdDisplayRequest;
    private boolean mHasResponded = false;

    public void display(@NonNull Activity activity, @NonNull AdDisplayRequest request) {
        mAdDisplayRequest = request;
        display(activity);
    }

    @Override
    public void onUserResponse(boolean userAccepted) {
        // Only the first response is forwarded, so an accept followed by a hide still reports
        // true, once.
        if (!mHasResponded) {
            mHasResponded = true;
            if (mAdDisplayRequest != null)
                mAdDisplayRequest.onPrerollClosed(userAccepted);
        }
    }

}
