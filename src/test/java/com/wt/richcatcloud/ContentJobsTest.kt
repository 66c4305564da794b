/*
 * Robolectric tests that walk the content screens reached from the home tab host: the home feed
 * and its tabs, banners and their link types, the WeChat share sheet, laws, answered questions,
 * news with text, audio and video, and the user guide. Each flow starts in home(), which stores
 * the agreement flag, builds HomeTabAct and waits until the comment list, the recommendation list
 * and the news banner have rows. The flow then follows screens through the activities queued by
 * next. The helpers lay the window out at a fixed size so that lists and pagers create their child
 * views, and then read those views back as text. idleFor moves the main looper's clock forward so
 * that timed work, such as refresh, paging and audio progress, gets to run.
 */
package com.wt.richcatcloud

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.SeekBar
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.stx.xhb.androidx.XBanner
import com.valtavia.library.utils.SPUtils
import com.wt.richcatcloud.TestSupport.next
import com.wt.richcatcloud.TestSupport.texts
import com.wt.richcatcloud.TestSupport.waitFor
import com.wt.richcatcloud.config.Configs
import com.wt.richcatcloud.ui.home.HomeFragement
import com.wt.richcatcloud.ui.home.activity.*
import com.wt.richcatcloud.ui.info.NewsDetailsAct
import com.wt.richcatcloud.ui.info.NewsListAct
import com.wt.richcatcloud.ui.member.activity.ApplyLawFirmAct
import com.wt.richcatcloud.ui.member.activity.ApplyLawyerPage1Act
import com.wt.richcatcloud.ui.member.activity.UseGuideAct
import com.wt.richcatcloud.ui.member.activity.UseGuideDetailsAct
import com.wt.richcatcloud.ui.search.activity.LawDetailsActivity
import com.wt.richcatcloud.ui.searchinfo.act.SearchActivity
import com.wt.richcatcloud.ui.tab.HomeTabAct
import com.wt.richcatcloud.ui.vip.VipFragment
import com.wt.richcatcloud.utils.dialog.ShareDialog
import com.wt.richcatcloud.utils.helper.BannerActionHelper
import com.wt.richcatcloud.utils.video.controller.CourseVideoController
import com.yc.video.player.VideoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Jobs 8, 9, 30, 36, 37, 38, 52: home feed, banners, WeChat share, laws, Q&A, news/lectures/audio/video, user guide. */
@RunWith(RobolectricTestRunner::class)
class ContentJobsTest {

    @Test
    fun browseTheHomeFeed() {
        val act = home()
        val feed = homeView(act)
        val shown = shown(act)
        // Each expected piece only has to appear inside some shown text, so labels and prefixes
        // around it do not matter.
        listOf("王明远律师", "推荐问答", "李大橘").forEach { s -> assertTrue(s, shown.any { it.contains(s) }) }
        assertEquals(View.VISIBLE, feed.findViewById<View>(R.id.xBanner).visibility)
        // bannerTitles reads the texts of the pages that the banner's ViewPager has created, not
        // the banner's data.
        assertTrue(bannerTitles(feed, R.id.xNews).contains("最高法发布劳动争议典型案例"))
        assertTrue(feed.findViewById<ViewFlipper>(R.id.home_notice).childCount > 0)
        assertTrue(rows(feed, R.id.rvRecommend).any { it.contains("结婚前男方全款买的房子") })
        // switching tabs replaces the list: 律师讲堂 shows only lectures, 知识科普 only knowledge articles
        tab(act, "律师讲堂")
        // Mapping each row to a boolean and comparing with a list of two trues checks two things
        // at once: the tab shows exactly two rows, and each row is one of the two lectures.
        assertEquals(listOf(true, true), rows(feed, R.id.rvRecommend).map { it.contains("离婚冷静期") || it.contains("工伤认定") })
        tab(act, "知识科普")
        val knowledge = rows(feed, R.id.rvRecommend)
        assertTrue(knowledge.size == 2 && knowledge.none { it.contains("结婚前") || it.contains("离婚冷静期") })
        // pull to refresh reloads the sections (the notices come back) and keeps the chosen tab
        feed.findViewById<ViewFlipper>(R.id.home_notice).apply { stopFlipping(); removeAllViews() }
        val refresh = feed.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refresh.autoRefresh()
        // The clock is advanced before the wait so the refresh's timed steps can run.
        // RefreshState.None then marks the refresh as finished.
        idleFor(1500)
        waitFor { feed.findViewById<ViewFlipper>(R.id.home_notice).childCount > 0 && refresh.state == RefreshState.None }
        assertEquals(knowledge, rows(feed, R.id.rvRecommend))
        // a knowledge row opens its details with its type; the news pager opens by NewsInfo.id
        clickRow(act, knowledge[0].substringBefore('\n'))
        val details = next<NewsDetailsAct>()
        // This text appears only once the details have loaded, so the title check below runs
        // against a filled screen.
        waitFor { shown(details).any { it.contains("当前已有") } }
        assertTrue(shown(details).contains("知识科普详情"))
        // bannerPage returns the pager's first child, which is the page whose title
        // bannerTitles(...)[0] reads in the wait below.
        bannerPage(feed, R.id.xNews).performClick()
        val news = next<NewsDetailsAct>()
        waitFor { shown(news).contains(bannerTitles(feed, R.id.xNews)[0]) }
        assertTrue(shown(news).contains("新闻详情"))
    }

    @Test
    fun openPromotedContentFromABanner() {
        val act = home()
        // The first page of the top banner is expected to carry service id "1", which arrives as
        // the serviceId extra.
        bannerPage(homeView(act), R.id.xBanner).performClick()
        val service = next<ServiceDetailsActivity>()
        assertEquals("1", service.intent.getStringExtra("serviceId"))
        // a banner with link type 2-6 and no url does nothing
        BannerActionHelper(act).onClickAction(3, "")
        // Nothing new is queued in the application's started-activity list after the empty-url
        // call.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun shareToWechatFromDetails() {
        val act = home()
        act.findViewById<View>(R.id.moreInfoLayout).performClick()
        val list = next<NewsListAct>()
        waitFor { shown(list).contains("新规：交通事故快处快赔全面推行") }
        clickRow(list, "新规：交通事故快处快赔全面推行")
        // Only the news details screen is reached by tapping. The other three screens are started
        // directly with id "1" in the extra that each one reads.
        val screens = listOf<Activity>(next<NewsDetailsAct>(),
            start(LawsAndRegulationDetailsActivity::class.java, "lawsId", "1"),
            start(LawQuestionDetailsActivity::class.java, "questionId", "1"),
            start(CourseDetailsAct::class.java, "courseId", "1"))
        // Share view ids in the same order as screens. zip pairs them one to one, so the two lists
        // must stay aligned.
        val shareIds = listOf(R.id.tvShare, R.id.shareLinear, R.id.shareLinear, R.id.shareLayout)
        for ((screen, id) in screens.zip(shareIds)) {
            // More than five texts is taken as the sign that the screen's content has loaded
            // before its share view is tapped.
            waitFor { shown(screen).size > 5 }
            TestSupport.settle(300)
            for (option in listOf(R.id.shareWechatLayout, R.id.shareCircleLayout)) {
                // The log is cleared for every option, so the sendReq check only sees what this
                // one tap logged.
                ShadowLog.clear()
                screen.findViewById<View>(id).performClick()
                val sheet = TestSupport.shownDialog<ShareDialog>()
                assertTrue(sheet.isShowing)
                sheet.findViewById<View>(option).performClick()
                // the sheet closes and the request goes to the WeChat SDK, which refuses it (WeChat is not installed)
                assertFalse(sheet.isShowing)
                assertTrue(ShadowLog.getLogs().any { it.tag.startsWith("MicroMsg.SDK") && it.msg.contains("sendReq") })
                // The refused request leaves no activity queued either.
                assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
            }
        }
    }

    @Test
    fun readLawsAndRegulations() {
        val act = home()
        act.findViewById<View>(R.id.mainLinear4).performClick()
        val laws = next<LawAndRegulationNewAct>()
        waitFor { shown(laws).contains("中华人民共和国民法典") }
        // Before a category is picked, only the first category's laws are listed.
        assertFalse(shown(laws).contains("工伤保险条例"))
        clickRow(laws, "劳动工伤")
        waitFor { shown(laws).contains("工伤保险条例") && !shown(laws).contains("中华人民共和国民法典") }
        // search with spaces only: treated as empty, so every law is listed
        laws.findViewById<View>(R.id.searchKeyword).performClick()
        // A keyword of three spaces goes through the search screen, which then opens the full law
        // list.
        search(next<SearchActivity>(), "   ")
        val all = next<LawsAndRegulationsAct>()
        waitFor { listOf("中华人民共和国民法典", "中华人民共和国劳动合同法", "工伤保险条例").all { shown(all).contains(it) } }
        all.findViewById<EditText>(R.id.editKeyword).setText("工伤")
        // The keyword is applied through the editor's search action, the same path a keyboard's
        // search key takes.
        all.findViewById<EditText>(R.id.editKeyword).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitFor { shown(all).contains("工伤保险条例") && !shown(all).contains("中华人民共和国民法典") }
        clickRow(all, "工伤保险条例")
        val details = next<LawsAndRegulationDetailsActivity>()
        // The details load asynchronously; the date text marks that they have arrived.
        waitFor { shown(details).any { it.contains("2010-12-20") } }
        assertTrue(shown(details).contains("工伤保险条例"))
    }

    @Test
    fun readAnsweredLegalQuestions() {
        val act = home()
        act.findViewById<View>(R.id.lawQuestionLinear).performClick()
        val list = next<LawQuestionNewAct>()
        waitFor { shown(list).any { it.contains("结婚前男方全款买的房子") } }
        list.findViewById<View>(R.id.searchKeyword).performClick()
        search(next<SearchActivity>(), "工伤")
        val found = next<LawQuestionAct>()
        waitFor { shown(found).any { it.contains("公司说不算工伤") } }
        // The results hold only matching questions, so the marriage question from the unfiltered
        // list is gone.
        assertFalse(shown(found).any { it.contains("结婚前") })
        clickRow(found, "公司说不算工伤")
        val details = next<LawQuestionDetailsActivity>()
        waitFor { shown(details).any { it.contains("应当认定为工伤") } }
        // 理解问题 opens an empty chat screen
        details.findViewById<View>(R.id.liJieQuestion).performClick()
        // Any activity type is accepted here, and the chat screen is then identified by its
        // class's simple name.
        val chat = next<Activity>()
        assertEquals("ChatActivity", chat.javaClass.simpleName)
        // the older list that nothing opens works when started: the category grid and the first category's questions
        val old = Robolectric.buildActivity(LawQuestionActivity::class.java).setup().get()
        waitFor { shown(old).contains("婚姻家庭") }
        // The first category's list holds exactly one question.
        waitFor { old.findViewById<RecyclerView>(R.id.lawContentRecycler).adapter!!.itemCount == 1 }
        // its question opens that question's answer
        clickRow(old, "结婚前男方全款买的房子")
        val answer = next<LawQuestionDetailsActivity>()
        waitFor { shown(answer).any { it.contains("婚后共同还贷部分") } }
    }

    @Test
    fun readNewsLecturesAndKnowledge() {
        val act = home()
        act.findViewById<View>(R.id.moreInfoLayout).performClick()
        val list = next<NewsListAct>()
        waitFor { shown(list).contains("最高法发布劳动争议典型案例") }
        // User-guide articles are not part of the news list.
        assertFalse(shown(list).contains("如何发起免费法律咨询"))
        // text: the summary shows
        clickRow(list, "借钱给朋友一定要留好这些凭证")
        val text = next<NewsDetailsAct>()
        waitFor { shown(text).contains("借条、转账记录和催款记录缺一不可") }
        // audio: dragging the seek bar before play snaps back to 0
        clickRow(list, "工伤认定的三个关键证据")
        val audio = next<NewsDetailsAct>()
        // mInfoObj becomes non-null once the details have loaded, which is when the layout picks
        // audio, video or text.
        waitFor { audio.mInfoObj != null }
        assertEquals(View.VISIBLE, audio.findViewById<View>(R.id.audioLayout).visibility)
        val bar = audio.findViewById<SeekBar>(R.id.seekBar)
        // Before play the seek listener returns the bar to 0, so a drag does not move playback.
        drag(bar, 60)
        assertEquals(0, bar.progress)
        audio.findViewById<View>(R.id.imgAudioPlay).performClick()
        // Three seconds of looper time let the player start and report progress. After that the
        // bar's max is 180 and its progress is at least 2.
        idleFor(3000)
        assertTrue(audio.mAudioHelper!!.isPlaying())
        assertEquals(180, bar.max)
        assertTrue(bar.progress >= 2)
        // A drag while playing seeks, and after one more second the progress is at or past the
        // target.
        drag(bar, 100)
        idleFor(1000)
        assertTrue(bar.progress >= 100)
        audio.findViewById<View>(R.id.imgAudioPlay).performClick()
        assertTrue(audio.mAudioHelper!!.isPause())
        // While paused, a drag does not pull the progress back below 100.
        drag(bar, 20)
        assertTrue(bar.progress >= 100)
        // video: the player's button plays and pauses
        clickRow(list, "离婚冷静期内能撤回离婚申请吗")
        val video = next<NewsDetailsAct>()
        waitFor { video.mInfoObj != null }
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.cvVideoView).visibility)
        val player = video.findViewById<VideoPlayer>(R.id.videoPlayer)
        // The play button is the controller's third child. The index depends on the controller's
        // child order.
        val play = (player.getChildAt(0) as CourseVideoController).getChildAt(2)
        play.performClick()
        assertTrue(player.isPlaying)
        play.performClick()
        assertFalse(player.isPlaying)
        // search news by keyword
        list.findViewById<View>(R.id.searchKeyword).performClick()
        search(next<SearchActivity>(), "押金")
        val found = next<NewsListAct>()
        waitFor { shown(found).contains("租房押金不退怎么办") }
        assertFalse(shown(found).contains("最高法发布劳动争议典型案例"))
    }

    @Test
    fun readTheUserGuide() {
        val act = home()
        // The fifth tab of the bottom bar opens the user page, where the guide entry lives.
        act.findViewById<RecyclerView>(R.id.tabBar).findViewHolderForAdapterPosition(4)!!.itemView.findViewById<View>(R.id.itemTab).performClick()
        TestSupport.settle()
        act.findViewById<View>(R.id.user13).performClick()
        val guide = next<UseGuideAct>()
        waitFor { shown(guide).contains("合同范本购买与下载说明") }
        assertEquals(2, rows(guide.window.decorView, R.id.recyclerView).size)
        // paging past the end: "no more data"
        val refresh = guide.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        refresh.autoLoadMore()
        // The clock is advanced inside every check so the load-more request and its footer can
        // finish. "No More Data" is the footer text shown when paging ends.
        waitFor { idleFor(100); shown(guide).any { it.contains("No More Data") } }
        assertEquals(2, rows(guide.window.decorView, R.id.recyclerView).size)
        clickRow(guide, "如何发起免费法律咨询")
        val details = next<UseGuideDetailsAct>()
        waitFor { shown(details).contains("如何发起免费法律咨询") }
    }

    // ---- rules and branches

    @Test
    fun bannerLinkTypesOpenTheirScreens() {
        val act = home()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val helper = BannerActionHelper(act)
        // Link types 2 to 6 and 8 to 9 start screens. Only types 2 to 6 carry the id in an extra,
        // under the key listed in keys.
        val targets = mapOf(2 to ServiceDetailsActivity::class.java, 3 to ContractInfoAct::class.java, 4 to CourseDetailsAct::class.java,
            5 to LawDetailsActivity::class.java, 6 to NewsDetailsAct::class.java, 8 to ApplyLawFirmAct::class.java, 9 to ApplyLawyerPage1Act::class.java)
        val keys = mapOf(2 to "serviceId", 3 to "contractId", 4 to "courseId", 5 to "id", 6 to "newsId")
        for ((type, target) in targets) {
            helper.onClickAction(type, "7")
            val intent = app.nextStartedActivity
            assertEquals(target.name, intent.component!!.className)
            keys[type]?.let { assertEquals("7", intent.getStringExtra(it)) }
            // For types up to 6, an empty url must start nothing. Types 8 and 9 get no second
            // call, so the null check then only confirms that a single intent was queued.
            if (type <= 6) helper.onClickAction(type, "")
            assertNull(app.nextStartedActivity)
        }
        // Type 1 starts nothing even with an id.
        helper.onClickAction(1, "7")
        assertNull(app.nextStartedActivity)
        // 7: the host shows the VIP tab
        helper.onClickAction(7, "")
        TestSupport.settle()
        // single fails if no fragment, or more than one, is visible.
        assertTrue(act.supportFragmentManager.fragments.single { it.isVisible } is VipFragment)
    }

    @Test
    fun newsDetailsTitleFollowsItsType() {
        // Referenced only for the side effect of initialising it before the activity loads data.
        TestSupport.server
        for ((type, title) in listOf(1 to "律师讲堂详情", 2 to "知识科普详情", 0 to "新闻详情")) {
            val intent = Intent(RuntimeEnvironment.getApplication(), NewsDetailsAct::class.java).putExtra("newsId", "3")
            // For type 0 no extra is added, so the screen falls back to the news title.
            if (type > 0) intent.putExtra("type", type)
            val act = Robolectric.buildActivity(NewsDetailsAct::class.java, intent).setup().get()
            waitFor { act.mInfoObj != null }
            assertTrue(shown(act).contains(title))
        }
    }

    // ---- helpers

    private fun home(): HomeTabAct {
        TestSupport.server
        // The agreement flag is stored as true before the home activity is built.
        SPUtils.put(Configs.Keys.isAgreement(), true)
        val act = Robolectric.buildActivity(HomeTabAct::class.java).setup().get()
        // Home is ready once comments, recommendations and the news banner all have rows. Most
        // tests start from this state.
        waitFor { rows(homeView(act), R.id.rvComment).isNotEmpty() && rows(homeView(act), R.id.rvRecommend).isNotEmpty() && bannerTitles(homeView(act), R.id.xNews).isNotEmpty() }
        return act
    }

    /**
     * The fragment is looked up by type, and its view must already exist or requireView throws.
     */
    private fun homeView(act: HomeTabAct): View = act.supportFragmentManager.fragments.first { it is HomeFragement }.requireView()

    private fun <T : Activity> start(type: Class<T>, key: String, id: String): T =
        Robolectric.buildActivity(type, Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, id)).setup().get()

    /**
     * Views exist only after measure and layout. An exact 720 by 6000 pixel size lets the lists
     * create enough rows to be read.
     */
    private fun layout(root: View) {
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 6000)
    }

    private fun shown(act: Activity): List<String> {
        layout(act.window.decorView)
        return texts(act.window.decorView)
    }

    /** Each row of the list [id] under [root], as its visible texts joined by newlines. */
    private fun rows(root: View, id: Int): List<String> {
        layout(root.rootView)
        val rv = root.findViewById<RecyclerView>(id)
        // Rows with no visible text are dropped, so spacers do not count toward sizes.
        return (0 until rv.childCount).map { texts(rv.getChildAt(it)).joinToString("\n") }.filter { it.isNotEmpty() }
    }

    /** Taps [id] in the first list row (of any list on screen) that shows [text]. */
    private fun clickRow(act: Activity, text: String, id: Int = R.id.itemLayout) {
        val root = act.window.decorView
        layout(root)
        // The search stops at a RecyclerView, so lists nested inside another list's rows are not
        // collected.
        fun lists(v: View): List<RecyclerView> = when (v) {
            is RecyclerView -> listOf(v)
            is android.view.ViewGroup -> (0 until v.childCount).flatMap { lists(v.getChildAt(it)) }
            else -> emptyList()
        }
        // Rows are searched in tree order and the first match wins. first throws if no row shows
        // the text.
        val row = lists(root).flatMap { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }.first { r -> texts(r).any { it.contains(text) } }
        row.findViewById<View>(id).performClick()
    }

    private fun tab(act: HomeTabAct, title: String) {
        // The wait ends only when the list differs from before, so picking a tab whose rows equal
        // the current ones would never finish.
        val before = rows(homeView(act), R.id.rvRecommend)
        clickRow(act, title)
        waitFor { rows(homeView(act), R.id.rvRecommend) != before }
    }

    private fun bannerTitles(root: View, id: Int): List<String> {
        layout(root.rootView)
        // The banner's first child is expected to be its ViewPager. Only the pages the pager has
        // created are read.
        val pager = root.findViewById<XBanner>(id).getChildAt(0) as ViewPager
        return (0 until pager.childCount).flatMap { texts(pager.getChildAt(it)) }
    }

    /** The page the banner shows (the first item when it starts). */
    private fun bannerPage(root: View, id: Int): View {
        layout(root.rootView)
        return (root.findViewById<XBanner>(id).getChildAt(0) as ViewPager).getChildAt(0)
    }

    /**
     * The keyword is set, and the search runs through the editor action, as with a keyboard's
     * search key.
     */
    private fun search(act: SearchActivity, keyword: String) {
        val edit = act.findViewById<EditText>(R.id.searchEditView)
        edit.setText(keyword)
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    private fun drag(bar: SeekBar, to: Int) {
        // The shadow gives the listener that the screen registered. Setting progress between start
        // and stop imitates a user's drag, so the stop callback sees the new value.
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = to
        listener.onStopTrackingTouch(bar)
    }

    /**
     * Runs main-looper tasks that fall due within the given time.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
