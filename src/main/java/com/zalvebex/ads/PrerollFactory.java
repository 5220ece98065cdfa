/*
 * Builds a Preroll from a Reward when it has a preroll message or a rich-media preroll script, and
 * returns null otherwise. Passing yes and no texts leaves continueText null, which makes the
 * dialog path show the yes/no offer dialog.
 */
package com.zalvebex.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalvebex.ads.RichMediaDialog.DialogConfig;
import com.zalvebex.ads.RichMediaDialog.MraidConfig;
import com.zalvebex.data.Reward;

public class PrerollFactory {

    @NonNull
    private final MRaidInterstitialFactory mMraidInterstitialFactory;
    @NonNull
    private final DialogFactory mDialogFactory;

    public PrerollFactory(@NonNull MRaidInterstitialFactory mraidInterstitialFactory, @NonNull DialogFactory dialogFactory) {
        mMraidInterstitialFactory = mraidInterstitialFactory;
        mDialogFactory = dialogFactory;
    }

    @Nullable
    public Preroll create(@Nullable Reward reward, String yesText, String noText) {
        if (reward == null || !(reward.hasPreRollMessage() || reward.hasRichMediaPreroll())) {
            return null;
        }

        // The script is wrapped only when present. A null config makes display fall back to the
        // dialog built from preRollMessage.
        MraidConfig mraidConfig = reward.hasRichMediaPreroll() ? new MraidConfig(reward.richMediaPrerollScript) : null;
        DialogConfig dialogConfig = new DialogConfig(yesText, noText, reward.preRollMessage);
        return new Preroll(mraidConfig, dialogConfig, mMraidInterstitialFactory, mDialogFactory);
    }

}
