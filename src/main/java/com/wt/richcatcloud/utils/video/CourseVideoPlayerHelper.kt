/*
 * Wraps a VideoPlayer with a CourseVideoController, which is attached once during construction.
 * onPreVideo releases any current playback, sets the new url and title, and loads the controller
 * thumbnail from the same url. onStartVideo does the same and then starts playback. The other
 * methods pass calls to the player, and the getters return false or 0 when it is null.
 */
package com.wt.richcatcloud.utils.video

import android.content.Context
import android.text.TextUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.valtavia.library.utils.log.HHLog
import com.wt.richcatcloud.R
import com.wt.richcatcloud.utils.video.controller.CourseVideoController
import com.yc.video.player.VideoPlayer

class CourseVideoPlayerHelper(
    activity: Context,
    videoPlayer: VideoPlayer
) {
    var mActivity: Context? = activity
    var mVideoPlayer: VideoPlayer? = videoPlayer
    var mVideoController: CourseVideoController? = null

    init {
        initVideoPlayer()
    }

    private fun initVideoPlayer() {
        // The controller must exist before onPreVideo runs, because that method sets its title and
        // fills its thumbnail view.
        mVideoController = CourseVideoController(mActivity!!)
        mVideoPlayer!!.setController(mVideoController!!) //设置控制器
        mVideoPlayer!!.setScreenScaleType(0)
        mVideoPlayer!!.setLooping(false)
    }

    /**
     * 开始播放视频
     */
    fun onStartVideo(videoUrl: String, videoTitle: String) {
        HHLog.e("播放视频地址：$videoUrl")
        onPreVideo(videoUrl, videoTitle)
        mVideoPlayer!!.start()
    }

    fun onPreVideo(videoUrl: String, videoTitle: String) {
        HHLog.e("播放视频地址：$videoUrl")
        mVideoController!!.setTitle(videoTitle)
        // Releasing first drops the previous source, so the new url replaces it instead of being
        // added to an active session.
        mVideoPlayer!!.release()
        mVideoPlayer!!.setUrl(videoUrl)
        // Glide is given the video url itself and shows the hint color while loading;
        // DiskCacheStrategy.ALL keeps the result on disk for repeat loads.
        Glide.with(mActivity!!)
            .load(videoUrl)
            .centerCrop().placeholder(R.color.hint_color)
            .diskCacheStrategy(DiskCacheStrategy.ALL).into(
                mVideoController!!.getThumb()
            )
    }

    fun pause() {
        if (mVideoPlayer != null)
            mVideoPlayer!!.pause()
    }

    fun resume() {
        if (mVideoPlayer != null) {
            mVideoPlayer!!.resume()
        }
    }

    /**
     * Because the player is also released, it has no source afterwards, so playing again needs
     * onPreVideo or onStartVideo.
     */
    fun onStopVideo() {
        if (mVideoPlayer != null) {
            mVideoPlayer!!.pause()
            mVideoPlayer!!.release()
        }
    }


    fun setMute(isMute: Boolean) {
        mVideoPlayer?.setMute(isMute)
    }

    fun isMute(): Boolean {
        return mVideoPlayer?.isMute() ?: false
    }

    val isPlaying: Boolean
        get() = mVideoPlayer?.isPlaying() ?: false

    fun getDuration(): Long {
        return mVideoPlayer?.duration ?: 0
    }

    val currentPosition: Long
        get() = mVideoPlayer?.currentPosition ?: 0

    private fun parseName(url: String): String {
        return try {
            // For example, "a/b/c.mp4" gives "c.mp4", while "a/b/" gives "" and then falls back to
            // the current millisecond time.
            var fileName = url.substring(url.lastIndexOf("/") + 1)
            // 如果(还是)找不到视频名字,直接用系统当前事件
            if (TextUtils.isEmpty(fileName)) {
                fileName = System.currentTimeMillis().toString()
            }
            fileName
        } finally {
            if (TextUtils.isEmpty("")) {
                "" + System.currentTimeMillis()
            }
        }
    }
}
