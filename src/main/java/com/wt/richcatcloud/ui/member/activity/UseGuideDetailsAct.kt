/*
 * Loads one user-guide entry by the "guideId" intent extra and shows it as an article, audio or
 * video, with HTML content below. initData posts the request, and on success showNewsInfo stores
 * the JSON in mInfoObj, picks the layout from content_type and loads the content into the WebView
 * before revealing parentLayout. The audio and video helpers are created lazily the first time
 * their content type appears, and onDestroy stops and releases them. The play button and seek bar
 * read an "isPlay" flag kept inside mInfoObj, so they depend on a successful load and, for audio,
 * on mAudioHelper having been created.
 */
package com.wt.richcatcloud.ui.member.activity

import android.graphics.Color
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.SeekBar
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.log.HHLog
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.utils.StringUtils
import com.wt.richcatcloud.utils.audio.AudioHelper
import com.wt.richcatcloud.utils.audio.IAudioPlayerListener
import com.wt.richcatcloud.utils.video.CourseVideoPlayerHelper
import com.wt.richcatcloud.utils.video.controller.IVideoPlayingListener
import com.ywl5320.wlmedia.enums.WlComplete
import kotlinx.android.synthetic.main.act_use_guide_details.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject

/**
 * @desc: 用户指南详情
 */
class UseGuideDetailsAct : ProAct() {

    /**
     * Holds the server's "data" object, and also carries the local "isPlay" flag that the first
     * play tap writes into it.
     */
    var mInfoObj: JSONObject? = null

    var mVideoHelper: CourseVideoPlayerHelper? = null

    var mAudioHelper: AudioHelper? = null

    override fun getLayoutId(): Int {
        return R.layout.act_use_guide_details
    }

    override fun initView() {
        setTitle("用户指南详情")
        setToolBarColor(Color.parseColor("#F5F5F5"))
        initWebView()
        // Kept hidden until showNewsInfo has filled in the content, so the empty layout is not
        // shown while the request is pending.
        parentLayout.visibility = View.GONE
    }

    override fun initListener() {

        imgAudioPlay.setOnClickListener {
            // A missing or false "isPlay" means audio has never started, so the first tap sets the
            // flag and starts playback, and later taps toggle between pause and resume.
            if (mInfoObj!!.optBoolean("isPlay", false)) {
                if (mAudioHelper!!.isPause()) {
                    mAudioHelper!!.onResumeMusic()
                } else {
                    mAudioHelper!!.onPauseMusic()
                }
            } else {
                mInfoObj!!.put("isPlay", true)
                mAudioHelper!!.onStartMusic()
            }
        }

        //音频播放进度监听
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // When the thumb is released before playback starts, the bar snaps back to 0.
                // While paused, it returns to the helper's current position, so dragging does not
                // seek. While playing, it seeks to the dropped progress, which uses the same units
                // as seekBar.max, set from getDuration in onTimeInfo.
                if (!mInfoObj!!.optBoolean("isPlay", false)) {
                    seekBar!!.progress = 0
                } else {
                    if (mAudioHelper!!.isPause()) {
                        seekBar!!.progress = mAudioHelper!!.mCurtPosition.toInt()
                    } else {
                        mAudioHelper!!.seekTo(seekBar!!.progress.toDouble())
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

            }
        })
    }

    override fun initData() {
        showLoading("")
        loadUseGuideDetails()
    }

    /**
     * 初始化加载web
     */
    private fun initWebView() {
        //允许js操作
        webView.settings.javaScriptEnabled = true
        //禁止缩放
        webView.settings.setSupportZoom(false)
        webView.settings.setBuiltInZoomControls(false)
        //设置加载进来的页面自适应手机屏幕
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        // With a wide viewport and overview mode, this fits the loaded HTML to the screen width.
        webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING

        //文字缩放比例
        webView.settings.textZoom = 100

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                //页面加载完成后重新测量高度
                val w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                webView.measure(w, h)
            }
        }
    }

    /**
     * 初始化视频播放
     */
    private fun initVideoPlayer() {

        // The helper is built once, and later calls reuse the same player and controller.
        if (mVideoHelper == null) {
            mVideoHelper = CourseVideoPlayerHelper(
                context!!,
                videoPlayer
            )
            // Looping is off, so the video stops at its end.
            mVideoHelper!!.mVideoPlayer!!.setLooping(false)
            val controller = mVideoHelper!!.mVideoController!!
            controller.setCustomPlayListener(object :
                IVideoPlayingListener {
                override fun onPlayStateChanged(playState: Int) {
                    HHLog.e("视频播放状态：$playState")
                }

                override fun setProgress(duration: Long, position: Long) {
                    HHLog.e("视频播放进度：$position，Duration：$duration")
                    //duration 总进度  position 当前进度
                }
            })
        }
    }

    /**
     * 初始化音频播放
     */
    private fun initAudioPlayer() {

        // The helper is built and its listener registered only once; later calls keep the existing
        // instance.
        if (mAudioHelper == null) {
            mAudioHelper = AudioHelper()

            //音频播放进度监听
            mAudioHelper!!.setMusicPlayerListener(object :
                IAudioPlayerListener {
                override fun onPrepared() {
                    // Both the played bar and the buffered bar reset whenever a new source is
                    // prepared.
                    seekBar.progress = 0
                    seekBar.secondaryProgress = 0
                }

                override fun onError(code: Int, msg: String?) {

                }

                override fun onLoopPlay(loopCount: Int) {

                }

                override fun onComplete(type: WlComplete?, msg: String?) {

                }

                override fun onPause(pause: Boolean) {

                }

                override fun onLoad(load: Boolean) {

                }

                override fun onSeekFinish() {

                }

                override fun onTimeInfo(
                    currentTime: Double,
                    bufferTime: Double
                ) {
                    // The bar's max is reset from the duration on every tick, and a duration of 0
                    // or less disables dragging.
                    val duration = mAudioHelper!!.getDuration()
                    seekBar.max = duration
                    HHLog.e("音频播放进度：$currentTime，duration：$duration")

                    if (duration > 0) {
                        seekBar.isEnabled = true
                        seekBar.progress = currentTime.toInt()
                    } else {
                        seekBar.isEnabled = false
                    }

                    // The buffer percent comes from bufferTime against the duration. At 95 or
                    // above the bar fills to max. Below that it is scaled to the max.
                    val percent = if (duration > 0) (bufferTime * 100 / duration).toInt() else 0
                    // Example: with a duration of 200 and a bufferTime of 120, percent is 60 and
                    // the secondary progress is 200*60/100 = 120. With a bufferTime of 192,
                    // percent is 96, so the bar fills to 200.
                    if (percent >= 95) {
                        seekBar.secondaryProgress = seekBar.max
                    } else {
                        seekBar.secondaryProgress = seekBar.max * percent / 100
                    }

                    // The times are in seconds and are multiplied by 1000 because formatTime
                    // expects milliseconds.
                    val position = formatTime((currentTime * 1000).toLong())
                    val duration1 = formatTime((duration * 1000).toLong())

                    textDuration.text = duration1
                    textPosition.text = position
                }
            })

        }

    }

    /**
     * 显示详情
     */
    private fun showNewsInfo(newsInfo: JSONObject) {

        mInfoObj = newsInfo
        //内容类型 1-文章 2-音频 3-视频
        when (newsInfo.optInt("content_type")) {
            1 -> {
                cvVideoView.visibility = View.GONE
                audioLayout.visibility = View.GONE

                textIntroductionTitle.visibility = View.VISIBLE
                textIntroduction.visibility = View.VISIBLE
                textIntroduction.text = newsInfo.optString("brief")
            }

            2 -> {
                cvVideoView.visibility = View.GONE
                audioLayout.visibility = View.VISIBLE

                textIntroduction.visibility = View.GONE
                textIntroductionTitle.visibility = View.GONE

                //音频播放核心处理
                val url = mInfoObj!!.optString("brief")
                val vedioTitle = mInfoObj!!.optString("title")
                initAudioPlayer()
                mAudioHelper!!.setMusicUrl(url)

            }

            3 -> {
                cvVideoView.visibility = View.VISIBLE
                audioLayout.visibility = View.GONE

                textIntroduction.visibility = View.GONE
                textIntroductionTitle.visibility = View.GONE

                //视频播放
                initVideoPlayer()
                val url = newsInfo.optString("brief")
                val vedioTitle = newsInfo.optString("title")
                // Any current playback is stopped before the new URL and title are prepared.
                mVideoHelper!!.onStopVideo()
                mVideoHelper!!.onPreVideo(url, vedioTitle)
            }
        }

        textTitle.text = newsInfo.optString("title")

        val htmlCodeStr = StringUtils.getHtmlDataSetFontSizeAndColor(
            newsInfo.optString("content"),
            14,
            "#6C6C6C"
        )

        // The HTML comes from the "content" field, wrapped with a 14-size font in grey, and the
        // base URL gives relative references in it a host to resolve against.
        webView.loadDataWithBaseURL(
            "http://webhost.net",
            htmlCodeStr,
            "text/html",
            "UTF-8",
            null
        )

        parentLayout.visibility = View.VISIBLE
    }

    /**
     * 获取Id
     */
    private val guideId: String
        get() {
            // The value is read from the launching intent's extras on each access, and a missing
            // key yields an empty id, while missing extras throw.
            return intent.extras!!.getString("guideId", "")
        }

    /**
     * 时间格式化
     */
    fun formatTime(length: Long): String {
        // The milliseconds are treated as an offset from the epoch in UTC, so "mm:ss" shows the
        // elapsed minutes and seconds. For example, 125000 becomes "02:05". Since the pattern has
        // no hour field, 3725000 also prints "02:05".
        val date = Date(length)
        val sdf = SimpleDateFormat("mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(date)
    }

    /**
     * 加载用户指南详情
     */
    private fun loadUseGuideDetails() {

        val params: HttpParams = HttpParams()
        params.put("id", guideId)

        onPostRequestAction(
            HttpUrls.GET_NEWS_DETAILS_URL,
            params,
            object : IRequestCallback {
                override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                    // Only the "data" object of the response is passed on for display.
                    val newsInfo = resObj!!.optJSONObject("data")
                    showNewsInfo(newsInfo)
                }

                // Errors and the finish callback take no action here, so parentLayout stays hidden
                // after a failed load.
                override fun onRequestError(resObj: JSONObject?) {
                }

                override fun onRequestFinish() {
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()

        // Playback is stopped and both helpers are cleared, and the audio player is also released,
        // when the activity is destroyed.
        if (mVideoHelper != null) {
            mVideoHelper!!.onStopVideo()
            mVideoHelper = null
        }

        if (mAudioHelper != null) {
            mAudioHelper!!.onStopMusic()
            mAudioHelper!!.onRelease()
            mAudioHelper = null
        }

    }
}
