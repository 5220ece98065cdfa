/*
 * Builds a Postroll from a Reward. It returns null unless the reward carries a postroll message or
 * a rich-media postroll script; otherwise it hands both configs and the shared factories to a new
 * Postroll. The given continue text makes the fallback dialog the confirmation kind rather than
 * the yes/no offer.
 */
package com.zalvebex.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.RichMediaDialog.DialogConfig;
import com.zalvebex.ads.RichMediaDialog.MraidConfig;
import com.zalvebex.data.Reward;

public class PostRollFactory {

    @NonNull
    private final MRaidInterstitialFactory mMraidInterstitialFactory;
    @NonNull
    private final DialogFactory mDialogFactory;

    public PostRollFactory(@NonNull MRaidInterstitialFactory mraidInterstitialFactory, @NonNull DialogFactory dialogFactory) {
        mMraidInterstitialFactory = mraidInterstitialFactory;
        mDialogFactory = dialogFactory;
    }

    @Nullable
    public Postroll create(@Nullable Reward reward, String continueText) {
        // A reward with only a rich-media script still passes. Its postRollMessage then goes into
        // the dialog config, though display takes the rich-media path whenever an MraidConfig
        // exists.
        if (reward == null || !(reward.hasPostRollMessage() || reward.hasRichMediaPostroll())) {
            return null;
        }

        MraidConfig mraidConfig = reward.hasRichMediaPostroll() ? new MraidConfig(reward.richMediaPostrollScript) : null;
        DialogConfig dialogConfig = new DialogConfig(continueText, reward.postRollMessage);
        return new Postroll(mraidConfig, dialogConfig, mMraidInterstitialFactory, mDialogFactory);
    }
}
