/*
 * Builds its three child views in code in the constructor and drives them from
 * BaseVideoController's callbacks. onPlayStateChanged updates the thumbnail's visibility and the
 * button icon, then forwards the state, while setProgress only forwards. A button click toggles
 * mPlayer between pause and start, so the icon changes only once the player reports its new state
 * back through onPlayStateChanged. The listener is optional and may be set at any time after
 * construction.
 */
package com.wt.richcatcloud.utils.video.controller;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.yc.video.controller.BaseVideoController;
import com.yc.video.player.VideoPlayer;

/**
 * Course player overlay: the cover thumbnail (until playback starts), the title at the top and a play/pause button in
 * the middle. Play state and progress are passed on to the IVideoPlayingListener.
 */
public class CourseVideoController extends BaseVideoController {
    private final ImageView mThumb;
    private final TextView mTitle;
    private final ImageView mPlayButton;
    /**
     * Stays null until setCustomPlayListener is called, and both forwarding callbacks check for
     * that.
     */
    private IVideoPlayingListener mListener;

    public CourseVideoController(Context context) {
        super(context);
        mThumb = new ImageView(context);
        mThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The values -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The thumbnail is added first, so
        // the title and button added later draw above it.
        addView(mThumb, new LayoutParams(-1, -1));
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setSingleLine(true);
        // Converts 12dp to px. At density 2.0, pad is 24 px, which makes the play button below 96
        // px square.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        mTitle.setPadding(pad, pad, pad, pad);
        addView(mTitle, new LayoutParams(-1, -2, Gravity.TOP));
        mPlayButton = new ImageView(context);
        mPlayButton.setOnClickListener(v -> {
            // Until a player is attached, clicks do nothing.
            if (mPlayer == null) return;
            if (mPlayer.isPlaying()) mPlayer.pause();
            else mPlayer.start();
        });
        addView(mPlayButton, new LayoutParams(pad * 4, pad * 4, Gravity.CENTER));
        // Applies the idle look at once, showing the thumbnail and the play icon before any state
        // arrives.
        onPlayStateChanged(VideoPlayer.STATE_IDLE);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public ImageView getThumb() {
        return mThumb;
    }

    public void setCustomPlayListener(IVideoPlayingListener listener) {
        mListener = listener;
    }

    @Override
    public void onPlayStateChanged(int playState) {
        boolean playing = playState == VideoPlayer.STATE_PLAYING;
        // The thumbnail hides only while the video is playing or paused, so it shows again for
        // every other state, including completion.
        mThumb.setVisibility(playing || playState == VideoPlayer.STATE_PAUSED ? GONE : VISIBLE);
        mPlayButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        if (mListener != null) mListener.onPlayStateChanged(playState);
    }

    @Override
    public void setProgress(long duration, long position) {
        if (mListener != null) mListener.setProgress(duration, position);
    }
}
