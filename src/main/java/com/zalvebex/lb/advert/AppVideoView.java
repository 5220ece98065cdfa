/*
 * Video view for ad playback that remembers its position across pause and resume and carries the
 * skip allowance read from the ad. onPause stores the current position and then pauses. onResume
 * seeks back to that position and restarts, so calling them in that order continues playback where
 * it stopped. The MediaPlayer is supplied from outside through setMediaPlayer.
 */
package com.zalvebex.lb.advert;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.zalvebex.lb.module.AppAd;
import com.zalvebex.lb.nativead.ATNativeAdOptions;
import com.zalvebex.lb.util.AppEncryption;
import com.zalvebex.lb.util.AppLog;

public class AppVideoView extends VideoView {

    static final int DEFAULT_DELAY = 400;
    boolean playOnStart = true;
    boolean paused = false;
    /**
     * Stays zero until the first onPause, so an onResume before any pause seeks to the start.
     */
    int lastPausedPosition = 0;
    protected MediaPlayer mediaPlayer;
    /**
     * Copied from the ad once, at construction; later changes to the ad do not reach it.
     */
    int skipAllowTime;


    public AppVideoView(Context context, AppAd ad) {
        super(context);
        skipAllowTime = ad.getAllowSkip();
    }

    public int getLastPausedPosition() {
        return lastPausedPosition;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public int getSkipAllowTime() {
        return skipAllowTime;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Resizes the drawing surface to the new layout bounds after each layout pass.
        getHolder().setSizeFromLayout();
    }

    public void onPause() {
        lastPausedPosition = getCurrentPosition();
        AppLog.d("", ATNativeAdOptions.unscramble("") + lastPausedPosition);
        pause();
    }

    public void onResume() {
        AppLog.d("", ATNativeAdOptions.unscramble("") + lastPausedPosition);
        seekTo(lastPausedPosition);
        start();
    }

    public void setLastPausedPosition(int lastPausedPosition) {
        this.lastPausedPosition = lastPausedPosition;
    }

    public void setMediaPlayer(MediaPlayer mp) {
        mediaPlayer = mp;
    }
    @Override
    public void start() {
        super.start();
        AppLog.d("", AppEncryption.decode(""));
        // Every start clears the paused flag, including the start that onResume triggers.
        paused = false;
    }
}
