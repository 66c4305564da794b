/*
 * Loads one news item from the server by the id passed in the intent and shows it as an article,
 * an audio clip or a video, chosen by its content_type, along with the author card and an HTML
 * body in a WebView. initData starts a POST request; its success callback hands the "data" object
 * to showNewsInfo, which stores it in mInfoObj, switches the visible panels and creates the audio
 * or video helper only when first needed. The play button and the seek bar share state through
 * mInfoObj's "isPlay" flag. The audio helper's onTimeInfo callback drives the seek bar and the
 * time labels, and onDestroy stops and releases both helpers.
 */
package com.wt.richcatcloud.ui.info

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import androidx.cardview.widget.CardView
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.consult.activity.ConsultLawAct
import com.wt.richcatcloud.ui.search.activity.LawDetailsActivity
import com.wt.richcatcloud.utils.StringUtils
import com.wt.richcatcloud.utils.audio.AudioHelper
import com.wt.richcatcloud.utils.audio.IAudioPlayerListener
import com.wt.richcatcloud.utils.dialog.ShareDialog
import com.wt.richcatcloud.utils.video.CourseVideoPlayerHelper
import com.wt.richcatcloud.utils.video.controller.IVideoPlayingListener
import com.wt.richcatcloud.utils.wxhelper.share.WechatShare
import com.yc.video.player.VideoPlayer
import com.ywl5320.wlmedia.enums.WlComplete
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * desc : 新闻详情
 */
class NewsDetailsAct : ProAct() {

    //音视频播放器
    var mAudioHelper: AudioHelper? = null

    /**
     * The news JSON from the last successful request, null until then. The play button also writes
     * an "isPlay" flag into it, which the seek bar listener reads.
     */
    var mInfoObj: JSONObject? = null

    /**
     * Created on first use in initPlayer, then stopped and cleared in onDestroy.
     */
    var mVideoHelper: CourseVideoPlayerHelper? = null


    override fun getLayoutId(): Int {
        return R.layout.act_news_details
    }

    override fun initView() {
        setTitle("新闻详情")
        setToolBarColor(Color.parseColor("#F5F5F5"))
        initWebView()
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.tvLawDetails).setOnClickListener {
            // With org.json, optString returns an empty string for a missing key, not null, so
            // this early return fires only while mInfoObj is still null.
            val lawId = mInfoObj?.optString("lawyer_id") ?: return@setOnClickListener
            val intent = Intent(this, LawDetailsActivity::class.java)
            intent.putExtra("id", lawId)
            startActivity(intent)
        }

        findViewById<MediumTextView>(R.id.mtvLawBtn).setOnClickListener {
            onIntent(ConsultLawAct::class.java)
        }

        findViewById<LinearLayout>(R.id.tvShare).setOnClickListener {
            showShareDialog()
        }

        findViewById<ImageView>(R.id.imgAudioPlay).setOnClickListener {
            // The first tap sets isPlay and starts playback. Every later tap toggles between pause
            // and resume.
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

        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            // If playback never started, the thumb snaps back to 0. If paused, it returns to
            // mCurtPosition instead of seeking. Otherwise it seeks to the dropped progress, which
            // is in the same units as currentTime in onTimeInfo.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (mInfoObj!!.optBoolean("isPlay", false)) {
                    if (mAudioHelper!!.isPause()) {
                        seekBar!!.progress = mAudioHelper!!.mCurtPosition.toInt()
                    } else {
                        mAudioHelper!!.seekTo(seekBar!!.progress.toDouble())
                    }
                } else {
                    seekBar!!.progress = 0
                }
            }
        })

    }

    override fun initData() {
        val bundle = intent.extras!!
        // Only types 1 and 2 change the title. Any other value leaves the current title as it is.
        when (bundle.getInt("type", 0)) {
            1 -> setTitle("律师讲堂详情")
            2 -> setTitle("知识科普详情")
        }

        showLoading("")
        loadNewsDetailsAction()
    }

    private fun initWebView() {
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(false)
        findViewById<WebView>(R.id.webView).settings.builtInZoomControls = false
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true
        // TEXT_AUTOSIZING works together with the wide-viewport and overview settings above to fit
        // the text to the screen width.
        findViewById<WebView>(R.id.webView).settings
            .layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING//设置自适应屏幕，两者合用
        findViewById<WebView>(R.id.webView).settings.textZoom = 100  //设置 WebView 字体大小，默认为 100。

        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Measuring with UNSPECIFIED specs after the page loads lets the WebView recompute
                // its full content height.
                val w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                findViewById<WebView>(R.id.webView).measure(w, h)
            }
        }

    }

    //视频播放器
    private fun initPlayer() {
        // The guard makes repeated calls reuse one helper and one controller listener instead of
        // building new ones.
        if (mVideoHelper == null) {
            mVideoHelper = CourseVideoPlayerHelper(getContext()!!, findViewById<VideoPlayer>(R.id.videoPlayer))
            val videoPlayer = mVideoHelper!!.mVideoPlayer!!
            // Looping is turned off, so the video plays once.
            videoPlayer.setLooping(false)
            val videoController = mVideoHelper!!.mVideoController!!
            videoController.setCustomPlayListener(object : IVideoPlayingListener{

                override fun onPlayStateChanged(playState: Int) {
                    HHLog.e("视频播放状态：$playState")
                }

                override fun setProgress(duration: Long, position: Long) {
                    HHLog.e("视频播放进度：$position")
                }

            })
        }
    }

    //音频播放器
    private fun initAudioPlayer() {
        // The helper is created on the first audio item and reused afterwards. onDestroy releases
        // it.
        if (mAudioHelper == null) {
            mAudioHelper = AudioHelper()
            mAudioHelper!!.setMusicPlayerListener(object : IAudioPlayerListener {
                override fun onPause(pause: Boolean) {}

                override fun onLoad(load: Boolean) {}

                override fun onError(code: Int, msg: String?) {}

                // Both bars are cleared when a source is prepared, so stale progress from a
                // previous source is not shown.
                override fun onPrepared() {
                    findViewById<SeekBar>(R.id.seekBar).progress = 0
                    findViewById<SeekBar>(R.id.seekBar).secondaryProgress = 0
                }

                override fun onComplete(type: WlComplete?, msg: String?) {}

                override fun onTimeInfo(currentTime: Double, bufferTime: Double) {
                    // max is reset from the helper's duration on every tick. A duration of 0 or
                    // less disables the bar, so it can't be dragged before the length is known.
                    val duration = mAudioHelper!!.getDuration()
                    findViewById<SeekBar>(R.id.seekBar).max = duration
                    HHLog.e("音频播放进度：$currentTime，duration：$duration")
                    if (duration > 0) {
                        findViewById<SeekBar>(R.id.seekBar).isEnabled = true
                        findViewById<SeekBar>(R.id.seekBar).progress = currentTime.toInt()
                    } else {
                        findViewById<SeekBar>(R.id.seekBar).isEnabled = false
                    }
                    // Buffer is shown as a percentage of duration. For example, bufferTime 57 with
                    // duration 60 gives 95, so the bar fills completely. bufferTime 50 gives 83,
                    // so secondaryProgress is set to 50.
                    val percent = if (duration > 0) (bufferTime * 100 / duration).toInt() else 0
                    if (percent >= 95) { //解决缓冲进度不能100%问题
                        findViewById<SeekBar>(R.id.seekBar).secondaryProgress = findViewById<SeekBar>(R.id.seekBar).max
                    } else {
                        findViewById<SeekBar>(R.id.seekBar).secondaryProgress = bufferTime.toInt()
                    }
                    // formatTime takes milliseconds, so the second-based values are multiplied by
                    // 1000 first.
                    val time = this@NewsDetailsAct.formatTime((currentTime * 1000).toLong())
                    val totalTime = this@NewsDetailsAct.formatTime((duration * 1000).toLong())
                    findViewById<MediumTextView>(R.id.textDuration).text = totalTime
                    findViewById<MediumTextView>(R.id.textPosition).text = time
                }

                override fun onSeekFinish() {}

                override fun onLoopPlay(loopCount: Int) {}

            })
        }
    }

    /**
     * 显示分享dialog
     */
    private fun showShareDialog() {
        // Does nothing until the details have loaded.
        if (mInfoObj == null) return
        val imgUrl = mInfoObj!!.optString("thumbnail")
        val title = mInfoObj!!.optString("title")
        val des = mInfoObj!!.optString("brief")
        // Both share targets use the thumbnail and title. Only the chat share also passes the
        // brief as a description.
        val shareDialog = ShareDialog(this, object : ShareDialog.OnClick {
            override fun shareWechatClick() {
                WechatShare.shareLinkToWechat(title, imgUrl, des)
            }

            override fun shareWechatCircleClick() {
                WechatShare.shareLinkToWechatMoments(title, imgUrl)
            }
        })
        shareDialog.show()
    }

    /**
     * 判断类型，根据不同类型，显示的内容也不同。
     * content_type	int	1文章 2音频 3视频 |
     */
    @SuppressLint("SetTextI18n")
    private fun showNewsInfo(newsInfo: JSONObject?) {
        mInfoObj = newsInfo
        // optInt returns 0 when content_type is missing, which matches no branch. In that case the
        // panels keep whatever visibility they had, and only the common fields below are filled.
        when (newsInfo!!.optInt("content_type")) {
            1 -> { //文章
                findViewById<CardView>(R.id.cvVideoView).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.audioLayout).setVisibility(View.GONE)
                findViewById<MediumTextView>(R.id.mtvIntroduction).setVisibility(View.VISIBLE)
                findViewById<BoldTextView>(R.id.mtvIntroductionTitle).setVisibility(View.VISIBLE)
                findViewById<MediumTextView>(R.id.mtvIntroduction).setText(newsInfo.optString("brief"))
            }
            2 -> { //音频
                findViewById<CardView>(R.id.cvVideoView).setVisibility(View.GONE)
                findViewById<LinearLayout>(R.id.audioLayout).setVisibility(View.VISIBLE)
                findViewById<MediumTextView>(R.id.mtvIntroduction).setVisibility(View.GONE)
                findViewById<BoldTextView>(R.id.mtvIntroductionTitle).setVisibility(View.GONE)
                // For audio items, the media URL is read from the "brief" field.
                val audioUrl = mInfoObj!!.optString("brief")
                val thumbnail = mInfoObj!!.optString("title")
                initAudioPlayer()
                mAudioHelper!!.setMusicUrl(audioUrl)
            }
            3 -> {//视频
                findViewById<CardView>(R.id.cvVideoView).setVisibility(View.VISIBLE)
                findViewById<LinearLayout>(R.id.audioLayout).setVisibility(View.GONE)
                findViewById<MediumTextView>(R.id.mtvIntroduction).setVisibility(View.GONE)
                findViewById<BoldTextView>(R.id.mtvIntroductionTitle).setVisibility(View.GONE)
                initPlayer()
                val videoUrl = newsInfo.optString("brief")
                val title = newsInfo.optString("title")
                // Any running video is stopped before the new URL and title are prepared.
                mVideoHelper!!.onStopVideo()
                mVideoHelper!!.onPreVideo(videoUrl, title)
            }
        }
        findViewById<BoldTextView>(R.id.newsName).setText(newsInfo.optString("title"))
        // Shown as "type1_title-type2_title", for example "A-B".
        findViewById<MediumTextView>(R.id.newsType).setText(newsInfo.optString("type1_title") + "-" + newsInfo.optString("type2_title"))
        findViewById<MediumTextView>(R.id.newsSee).setText(newsInfo.optString("views") + "人浏览")
        ImageUtil.getInstance().loadCircleImage(this, findViewById<ImageView>(R.id.newsSendHead),
                newsInfo.optString("headimg"), R.mipmap.user_head)

        findViewById<BoldTextView>(R.id.newsSendName).setText(newsInfo.optString("nickname"))
        findViewById<MediumTextView>(R.id.newsShanChang).setText("擅长：" + newsInfo.optString("field_info"))
        // The count appears in the sentence and is also passed separately to
        // StringUtils.findSearch with a blue colour.
        val str = "当前已有 ${newsInfo.optString("help_quantity")} 人 通过咨询律师挽回损失"
        findViewById<MediumTextView>(R.id.mtvBotText)
            .setText(StringUtils.findSearch(Color.parseColor("#2C89F0"), str, newsInfo.optString("help_quantity")))

        val newHtml = newsInfo.optString("content")
        //调用StringUtils方法，设置HTML字体大小和颜色（修改html代码）
        val strHtml = StringUtils.getHtmlDataSetFontSizeAndColor(newHtml, 14, "#6C6C6C")
        // The HTML is loaded from a string, with a fixed base URL so that relative references in
        // the content have a base. The markup first gets its font size and colour set by
        // StringUtils.
        findViewById<WebView>(R.id.webView).loadDataWithBaseURL("http://webhost.net",
            strHtml, "text/html", "UTF-8", null)

    }


    /**
     * 格式化时间
     */
    fun formatTime(length: Long): String {
        // Integer division drops milliseconds. For example, 3725000 ms is 3725 s, which gives h=1,
        // m=2, s=5 and the string "1:02:05". 65000 ms gives h=0, so the shorter form "01:05" is
        // used.
        val totalSec = length / 1000
        val h = totalSec / 3600
        val m = totalSec % 3600 / 60
        val s = totalSec % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }


    /**
     * 获取新闻详情
     */
    private fun loadNewsDetailsAction() {
        // The news id comes from the "newsId" intent extra and is sent with the current uid.
        val newsId = intent.getStringExtra("newsId")

        val params = HttpParams()
        params.put("id", newsId)
        params.put("uid", getUid())
        onPostRequestAction(HttpUrls.GET_NEWS_DETAILS_URL, params, object : IRequestCallback {
            override fun onRequestFinish() {}

            override fun onRequestError(resObj: JSONObject?) {

            }

            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // Only the "data" object is passed on. onRequestError and onRequestFinish are
                // empty, so a failed request leaves the screen unfilled.
                val data = resObj!!.optJSONObject("data")
                showNewsInfo(data)
            }
        })
    }


    /**
     * The video is stopped, and the audio is stopped and then released, in that order. Both fields
     * are nulled so that nothing holds a player after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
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
