/*
 * Shows one course's detail screen. It posts the course id from the launching intent's extras, and
 * the response's details object fills the banner, title, prices, lecturer card, HTML introduction
 * and chapter list. Two tabs switch between the introduction WebView and the chapter RecyclerView.
 * Tapping a chapter creates the player helper if needed, then plays the chapter as audio with the
 * banner kept or as video with the banner replaced, and flags it with isPlay. When playback
 * reaches play state 5, or the user goes back while a player exists, the chapter is recorded on
 * the server; a finished playback reloads the details, while the back path closes the screen once
 * the request answers.
 */
package com.wt.richcatcloud.ui.home.activity

import android.graphics.Color
import android.graphics.Paint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.photopicker.widget.BGAImageView

import com.androidkun.xtablayout.XTabLayout
import com.lzy.okgo.model.HttpParams
import com.valtavia.library.utils.image.ImageUtil
import com.valtavia.library.utils.log.HHLog
import com.valtavia.library.weight.font.BoldTextView
import com.valtavia.library.weight.font.MediumTextView
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.transformers.Transformer
import com.wt.richcatcloud.R
import com.wt.richcatcloud.http.HttpUrls
import com.wt.richcatcloud.model.BannerInfo
import com.wt.richcatcloud.pro.IRequestCallback
import com.wt.richcatcloud.pro.ProAct
import com.wt.richcatcloud.ui.chat.ChatAct
import com.wt.richcatcloud.ui.consult.activity.ConsultLawAct
import com.wt.richcatcloud.ui.vip.adapter.CourseCatalogAdapter
import com.wt.richcatcloud.utils.StringUtils
import com.wt.richcatcloud.utils.dialog.ShareDialog
import com.wt.richcatcloud.utils.video.CourseVideoPlayerHelper
import com.wt.richcatcloud.utils.video.controller.IVideoPlayingListener
import com.wt.richcatcloud.utils.wxhelper.share.WechatShare
import com.yc.video.player.VideoPlayer

import org.json.JSONObject

class CourseDetailsAct : ProAct() {

    private var mBannerList: ArrayList<BannerInfo>? = null
    private var mCatalogAdapter: CourseCatalogAdapter? = null
    /**
     * Stays null until the first tap on a playable chapter runs initPlayer, and is set back to
     * null in onDestroy; onBackAction records a position only when it is non-null.
     */
    var mVideoHelper: CourseVideoPlayerHelper? = null
    /**
     * Null until setCourseInfo runs; the consult click handler, setCourseIntroduce and
     * setCourseCatalog all dereference it with !!.
     */
    private var mCourseInfo: JSONObject? = null//课程信息
    //课程课件选择位置
    private var mSelectCatalogPosition = -1

    override fun getLayoutId(): Int {
        return R.layout.act_course_details
    }

    override fun initView() {
        setTitle("课程详情")
        setToolBarColor(Color.parseColor("#F5F5F5"))
        initBanner()
        initTabLayout()
        initWebView()
        initRecyclerView()
        // The whole content area stays hidden until setCourseInfo makes it visible after a
        // successful details load.
        findViewById<RelativeLayout>(R.id.parentLayout).visibility = View.GONE
    }

    override fun initListener() {
        //分享课程
        findViewById<LinearLayout>(R.id.shareLayout).setOnClickListener {
            showShareDialog()
        }
        //咨询律师
        findViewById<MediumTextView>(R.id.btnConsult).setOnClickListener {
            // A chat_id of 0, which optInt also returns when the key is absent, opens
            // ConsultLawAct; any other value opens ChatAct with that id as a string and chatType
            // 1.
            val lawyerInfo = mCourseInfo!!.optJSONObject("lecturer_info")
            if (lawyerInfo == null) {
                showToast("律师信息有误！")
                return@setOnClickListener
            }
            val chatId = lawyerInfo.optInt("chat_id")
            if (chatId == 0) {
                onIntent(ConsultLawAct::class.java)
            } else {
                val intent = Bundle()
                intent.putString("consultId", "$chatId")
                intent.putInt("chatType", 1)
                onIntent(ChatAct::class.java, intent)
            }
        }
        //跳转到首页
        findViewById<LinearLayout>(R.id.homeLayout).setOnClickListener {
            // Goes home by sending a broadcast with the action goHomePage rather than starting an
            // activity.
            sendBroadcast(Intent("goHomePage"))
        }
        //跳转到已订阅页面
        findViewById<LinearLayout>(R.id.mySubLayout).setOnClickListener {
            onIntent(CourseActivity::class.java)
        }
        //支付购买
        findViewById<BoldTextView>(R.id.btnBuy).setOnClickListener {
            val intent = Bundle()
            intent.putString("courseId", getCourseId())
            // Request code 8888 is matched in onActivityResult, which requests the details again.
            onIntentForResult(CourseOrderPayAct::class.java, intent, 8888)
            // Shows the banner again and stops any playback before the pay screen covers this one;
            // the safe call allows for no player having been created yet.
            showCourseBanner()
            mVideoHelper?.onStopVideo()
        }
    }

    override fun initData() {
        showLoading("")
        //加载课程详情
        loadCourseDetailsAction()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs for every result code, including a cancelled payment, so the buy button and chapter
        // list are always rebuilt from a fresh response.
        if (requestCode == 8888) loadCourseDetailsAction()
    }

    //课程id
    private fun getCourseId(): String {
        // The !! throws if the activity was started without extras; a missing courseId key yields
        // an empty string.
        val intent = intent.extras!!
        return intent.getString("courseId", "")
    }

    /**
     * 课程banner
     */
    private fun initBanner() {
        // Holds at most one entry, the course cover image, which setCourseInfo replaces on every
        // load.
        mBannerList = ArrayList<BannerInfo>()
        findViewById<XBanner>(R.id.xBanner).setPageTransformer(Transformer.Default)  //页面切换效果
        findViewById<XBanner>(R.id.xBanner).setPageChangeDuration(1000)
        findViewById<XBanner>(R.id.xBanner).setAutoPlayTime(3000)
        findViewById<XBanner>(R.id.xBanner).setSlideScrollMode(1)
        findViewById<XBanner>(R.id.xBanner).setAllowUserScrollable(true)
        findViewById<XBanner>(R.id.xBanner).setAutoPlayAble(true)
        findViewById<XBanner>(R.id.xBanner).setHandLoop(true)
        findViewById<XBanner>(R.id.xBanner).setPointsIsVisible(false) //设置指示器是否可见
        findViewById<XBanner>(R.id.xBanner).setShowIndicatorOnlyOne(false)  //轮播图图片数量只有一张时，隐藏指示器
        //加载广告
        findViewById<XBanner>(R.id.xBanner).loadImage { banner, model, view, position ->
            val info = model as BannerInfo
            // Each banner page is an ImageView cropped to fill, loaded from the BannerInfo icon.
            val obj = view as ImageView
            obj.scaleType = ImageView.ScaleType.CENTER_CROP
            ImageUtil.getInstance().loadImage(context, obj, info.icon)
        }
        //广告位点击事件
        findViewById<XBanner>(R.id.xBanner).setOnItemClickListener { banner, model, view, position ->
            val info = model as BannerInfo
            // Clicks only log the title followed directly by the position, e.g. title "A" at
            // position 0 logs "banner点击：A0".
            HHLog.e("banner点击：" + info.title + position)
        }
        // Starts with the banner shown, the player hidden and back interception off.
        showCourseBanner()
    }

    private fun initTabLayout() {
        findViewById<XTabLayout>(R.id.xTabLayout).setTabMode(1)
        findViewById<XTabLayout>(R.id.xTabLayout).addTab(findViewById<XTabLayout>(R.id.xTabLayout).newTab().setText("课程介绍"))
        findViewById<XTabLayout>(R.id.xTabLayout).addTab(findViewById<XTabLayout>(R.id.xTabLayout).newTab().setText("课程目录"))
        findViewById<XTabLayout>(R.id.xTabLayout).addOnTabSelectedListener(object : XTabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: XTabLayout.Tab?) {}

            override fun onTabUnselected(tab: XTabLayout.Tab?) {}

            override fun onTabSelected(tab: XTabLayout.Tab?) {
                // Position 0 is the first tab added, 课程介绍; any other position, here only 课程目录,
                // shows the catalog.
                if (tab!!.position == 0) {
                    showCourseIntroduce()
                } else {
                    showCourseCatalog()
                }
            }
        })
    }

    /**
     * 初始化webView
     */
    private fun initWebView() {
        findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true               //支持js
        findViewById<WebView>(R.id.webView).settings.setSupportZoom(false)         //设置是否支持缩放操作
        findViewById<WebView>(R.id.webView).settings.setBuiltInZoomControls(false)//不使用内置缩放控件
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true                //缩放至屏幕大小
        findViewById<WebView>(R.id.webView).settings.loadWithOverviewMode = true           //如果页面宽度超过了设备屏幕宽度，会自动缩小页面以适应屏幕
        //设置排版算法
        findViewById<WebView>(R.id.webView).settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        //设置文本缩放的百分比
        findViewById<WebView>(R.id.webView).settings.textZoom = 100
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // After each page load the WebView is asked to measure itself with no width or height
            // limit, so its measured size follows the loaded content.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                findViewById<WebView>(R.id.webView).measure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }

    /**
     * 课程目录
     */
    private fun initRecyclerView() {
        // Hidden at start because the introduction tab is the one shown first.
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false//禁止RV嵌套滑动
        findViewById<RecyclerView>(R.id.recyclerView).isFocusableInTouchMode = false
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        mCatalogAdapter = CourseCatalogAdapter(findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).adapter = mCatalogAdapter!!
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = DefaultItemAnimator()

        // The position is stored before the status check, so the playback listener and
        // onRecordCatalogPositionAction later read the most recently tapped chapter.
        mCatalogAdapter!!.setOnItemChildClickListener { baseQuickAdapter, view, position ->
            mSelectCatalogPosition = position
            val obj = mCatalogAdapter!!.getItem(position)
            when (view.id) {
                R.id.itemLayout -> {
                    val status = obj.optInt("status")
                    // Statuses 1, 3 and 4 go on to playback, 2 runs the buy button's click handler
                    // as if it had been tapped, and any other value does nothing.
                    when (status) {
                        1, 3 -> {}
                        2 -> {
                            findViewById<BoldTextView>(R.id.btnBuy).callOnClick()
                            return@setOnItemChildClickListener
                        }
                        4 -> {}
                        else -> return@setOnItemChildClickListener
                    }
                    //初始化播放器
                    initPlayer()
                    // Type 1 is played as audio; any other value, including a missing type read as
                    // 0, is played as video.
                    val type = obj.optInt("type")
                    //判断是音频还是视频
                    if (type == 1) {
                        playAudio(obj)
                    } else {
                        showCourseVideoPlay(obj)
                    }
                    //更新点击Item效果
                    mCatalogAdapter!!.data.iterator().forEach { data ->
                        if (data.optInt("id") == obj.optInt("id")) {
                            data.put("isPlay", true)
                        } else {
                            data.put("isPlay", false)
                        }
                    }
                    // A full refresh so every row redraws with its new flag.
                    mCatalogAdapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * 初始化播放器
     */
    private fun initPlayer() {
        // Built once; later taps reuse the same helper, player and controller, so the listener
        // below is attached only once.
        if (mVideoHelper == null) {
            mVideoHelper = CourseVideoPlayerHelper(context!!, findViewById(R.id.videoView))
            // Looping is off so a playback can run to its end instead of restarting.
            mVideoHelper!!.mVideoPlayer!!.isLooping = false
            mVideoHelper!!.mVideoController!!.setCustomPlayListener(object : IVideoPlayingListener {
                override fun setProgress(duration: Long, position: Long) {
                    HHLog.e("视频播放进度：" + position)
                }

                override fun onPlayStateChanged(playState: Int) {
                    HHLog.e("视频播放状态：" + playState)
                    // Only play state 5 is acted on: the chapter at mSelectCatalogPosition is
                    // recorded with over set to 1, and the banner is restored first when that
                    // chapter is not audio.
                    when (playState) {
                        5 -> {
                            if (mCatalogAdapter!!.getItem(mSelectCatalogPosition).optInt("type") != 1){
                                showCourseBanner()
                                onRecordCatalogPositionAction(true)
                            }else
                                onRecordCatalogPositionAction(true)
                        }
                    }
                }
            })
        }
    }


    /**
     * 课程介绍
     */
    private fun showCourseIntroduce() {
        findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
    }

    /**
     * 课程目录
     */
    private fun showCourseCatalog() {
        findViewById<WebView>(R.id.webView).visibility = View.GONE
        findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
    }

    /**
     * 课程banner
     */
    private fun showCourseBanner() {
        findViewById<XBanner>(R.id.xBanner).visibility = View.VISIBLE
        findViewById<VideoPlayer>(R.id.videoView).visibility = View.GONE
        // Back interception is switched off whenever the banner returns; showCourseVideoPlay
        // switches it on.
        isInterceptBack(false)
    }

    /**
     * 点击课程目录的视频播放
     * @param obj
     */
    private fun showCourseVideoPlay(obj: JSONObject) {
        // Interception is set before the isPlay check, so tapping the video already playing keeps
        // it on without restarting playback.
        isInterceptBack(true)
        if (obj.optBoolean("isPlay", false)) {
            return
        }
        findViewById<XBanner>(R.id.xBanner).visibility = View.GONE
        findViewById<VideoPlayer>(R.id.videoView).visibility = View.VISIBLE
        val path = obj.optString("path")
        val title = obj.optString("title")
        // Stops the current media before starting the new path and title in the same player view.
        mVideoHelper!!.onStopVideo()
        mVideoHelper!!.onStartVideo(path, title)
    }

    /**
     * 播放音频
     * @param obj
     */
    private fun playAudio(obj: JSONObject) {
        // A tap on the chapter already flagged isPlay toggles instead of restarting: a playing
        // audio item pauses, and the next tap resumes it.
        if (obj.optBoolean("isPlay", false)) {
            if (mVideoHelper!!.isPlaying) {
                mVideoHelper!!.pause()
            } else {
                mVideoHelper!!.resume()
            }
            return
        }
        // Audio runs through the same helper while the banner stays on screen and the video view
        // stays hidden; an empty title is passed.
        showCourseBanner()
        val path = obj.optString("path")
        val title = obj.optString("title")
        mVideoHelper!!.onStopVideo()
        mVideoHelper!!.onStartVideo(path, "")
    }

    /**
     * 设置课程信息
     */
    private fun setCourseInfo(obj: JSONObject) {
        mCourseInfo = obj
        // Clearing first keeps the banner at one image across reloads, such as the one after
        // returning from payment.
        mBannerList!!.clear()
        val info = BannerInfo()
        info.icon = obj.optString("list_chart")
        mBannerList!!.add(info)
        findViewById<XBanner>(R.id.xBanner).setBannerData(mBannerList!!)
        //课程标题
        findViewById<BoldTextView>(R.id.textTitle).text = obj.optString("title")
        //一级分类
        var type1: String = obj.optString("one_level_type_text")
        //二级分类
        var type2 = obj.optString("two_level_type_text")
        // The second level is appended with a dash only when non-empty: "A" and "B" give "A-B",
        // "A" and "" give "A".
        if (type2.length > 0) type2 = "-$type2"
        findViewById<MediumTextView>(R.id.textType).text = type1 + type2
        //现价
        findViewById<BoldTextView>(R.id.textPrice).text = "${obj.optString("selling_price")}"
        //原价
        findViewById<MediumTextView>(R.id.textOldPrice).text = "￥${obj.optString("market_price")}"
        //加删除线
        findViewById<MediumTextView>(R.id.textOldPrice).paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
        // Assigning paint.flags replaces every flag already set, so anti-aliasing is switched back
        // on after the strike-through is applied.
        findViewById<MediumTextView>(R.id.textOldPrice).paint.isAntiAlias = true
        //会员价格
        findViewById<BoldTextView>(R.id.textVipPrice).text = "${obj.optString("vip_price")}"
        //设置课程介绍
        setCourseIntroduce()
        //设置课程目录
        setCourseCatalog()
        //律师信息
        setLawyerInfo(obj.optJSONObject("lecturer_info"))
        //订阅按钮

        val isBuy = obj.optBoolean("is_buy", false)
        // is_buy defaults to false when absent, which leaves the subscribe button enabled.
        if (isBuy) {
            findViewById<BoldTextView>(R.id.btnBuy).text = "已订阅"
            findViewById<BoldTextView>(R.id.btnBuy).isEnabled = false
        } else {
            findViewById<BoldTextView>(R.id.btnBuy).text = "订阅"
            findViewById<BoldTextView>(R.id.btnBuy).isEnabled = true
        }
        findViewById<RelativeLayout>(R.id.parentLayout).visibility = View.VISIBLE
    }

    /**
     * 设置律师信息
     */
    private fun setLawyerInfo(obj: JSONObject?) {
        // A null lecturer leaves the header image, name and expertise as they were.
        if (obj != null) {
            ImageUtil.getInstance().loadImage(this, findViewById<BGAImageView>(R.id.imgHeader), obj.optString("headimg"))
            findViewById<BoldTextView>(R.id.textUserName).text = obj.optString("nickname")
            findViewById<MediumTextView>(R.id.textExpert).text = "擅长：" + obj.optString("field_info")
        }
    }

    /**
     * 设置课程介绍
     */
    private fun setCourseIntroduce() {
        // The introduction HTML is passed through StringUtils.getHtmlDataSetFontSize with 14
        // before loading, and a base URL is supplied for it.
        var content = mCourseInfo!!.optString("introduce")
        content = StringUtils.getHtmlDataSetFontSize(content, 14)
        findViewById<WebView>(R.id.webView).loadDataWithBaseURL("http://webhost.net", content, "text/html", "UTF-8", null)
    }

    /**
     * 设置课程目录
     */
    private fun setCourseCatalog() {
        // Each array element becomes one adapter row, replacing the previous list; rows parsed
        // from a new response carry no isPlay key, so after a reload a tap starts playback from
        // scratch.
        val jsonArray = mCourseInfo!!.optJSONArray("chapter_list")
        val lists = ArrayList<JSONObject>()
        for (i in 0 until jsonArray.length()) {
            lists.add(jsonArray.optJSONObject(i))
        }
        mCatalogAdapter!!.setData(lists)
    }


    /**
     * 分享
     */
    private fun showShareDialog() {
        // The shared title, link and empty description are fixed and do not depend on the course;
        // the Moments share takes no description.
        val shareTitle = "邀请您加入示例应用"
        val shareUrl = "https://app.example/h5/download_app.html"
        var shareDes = ""

        ShareDialog(this, object : ShareDialog.OnClick {
            override fun shareWechatClick() {
                WechatShare.shareLinkToWechat(shareTitle, shareUrl, shareDes)
            }

            override fun shareWechatCircleClick() {
                WechatShare.shareLinkToWechatMoments(shareTitle, shareUrl)
            }
        }).show()
    }

    /**
     * 加载课程详情
     */
    fun loadCourseDetailsAction() {
        val params = HttpParams()
        params.put("course_id", getCourseId())
        onPostRequestAction(HttpUrls.COURSE_DETAILS_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // The response must contain a data object; its details object is handed to
                // setCourseInfo unchanged.
                val obj = resObj!!.optJSONObject("data")!!
                val details = obj.optJSONObject("details")
                setCourseInfo(details)
            }

            override fun onRequestError(resObj: JSONObject?) {
            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 记录订阅的章节或播放的时间节点
     * @param isOver  是否为播放结束
     */
    private fun onRecordCatalogPositionAction(isOver: Boolean) {
        // Sends course_id and chapter_id. A finished playback adds over=1. On the back path an
        // audio chapter returns before any request, so no callback calls finish(), while a video
        // chapter adds playtime only while it is playing.
        val obj = mCatalogAdapter!!.getItem(mSelectCatalogPosition)
        val params = HttpParams()
        params.put("course_id", getCourseId())
        params.put("chapter_id", obj.optString("id"))
        if (isOver) {
            params.put("over", 1)
        } else if (obj.optInt("type") == 1) {
            //音频不记录播放时间节点
            return
        } else {
            // A paused video is recorded without a playtime parameter.
            if (mVideoHelper != null && mVideoHelper!!.isPlaying) {
                //是视频类型则记录播放时间节点
                params.put("playtime", mVideoHelper!!.currentPosition)
            }
        }
        onPostRequestAction(HttpUrls.COURSE_RECORD_URL, params, object : IRequestCallback {
            override fun onRequestSuccess(msg: String?, resObj: JSONObject?) {
                // When isOver is true, the details are fetched again so the chapter statuses and
                // the subscribe button are refreshed. Otherwise the record came from the back
                // path, and the screen closes once the request returns.
                if (isOver) {
                    loadCourseDetailsAction()
                } else {
                    finish()
                }
            }

            override fun onRequestError(resObj: JSONObject?) {
                // On the back path the screen closes even when the record fails; a failed
                // completion record is ignored.
                if (!isOver) finish()
            }

            override fun onRequestFinish() {

            }
        })
    }

    /**
     * 屏幕返回
     */
    override fun onBackAction() {
        super.onBackAction()
        // super.onBackAction() runs first. The position is then recorded whenever the player exists,
        // and that record's callback calls finish().
        if (mVideoHelper != null) onRecordCatalogPositionAction(false)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mVideoHelper != null) {
            // Stops playback before dropping the reference.
            mVideoHelper!!.onStopVideo()
            mVideoHelper = null
        }
    }
}
