/*
 * Robolectric tests cover the search, find-a-lawyer, lawyer profile and favourite screens, run
 * against the backend behind TestSupport.server. Every test starts with the agreement marked
 * accepted by the @Before method. Screens are reached either by clicking through HomeTabAct or by
 * building an activity directly with "code" and "keywords" extras, and results are read from
 * RecyclerView adapters once waitFor sees them filled. The helpers share one pattern: later()
 * advances the main looper's clock for delayed work, row() forces a measure and layout so
 * off-screen rows get view holders, and names() reads each row's searchName. favourites() asks the
 * backend directly with the stored token, so the favourite test checks the server and not only the
 * heart icon.
 */
package com.wt.richcatcloud

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.androidkun.xtablayout.XTabLayout
import com.google.android.flexbox.FlexboxLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.valtavia.library.utils.SPUtils
import com.wt.richcatcloud.TestSupport.latestToast
import com.wt.richcatcloud.TestSupport.next
import com.wt.richcatcloud.TestSupport.settle
import com.wt.richcatcloud.TestSupport.shownDialog
import com.wt.richcatcloud.TestSupport.spin
import com.wt.richcatcloud.TestSupport.texts
import com.wt.richcatcloud.TestSupport.waitFor
import com.wt.richcatcloud.config.Configs
import com.wt.richcatcloud.ui.consult.activity.ConsultLawAct
import com.wt.richcatcloud.ui.consult.activity.ConsultMobileOrderPayAct
import com.wt.richcatcloud.ui.home.HomeFragement
import com.wt.richcatcloud.ui.home.activity.ContractInfoAct
import com.wt.richcatcloud.ui.info.NewsDetailsAct
import com.wt.richcatcloud.ui.search.SearchFragement
import com.wt.richcatcloud.ui.search.activity.LawDetailsActivity
import com.wt.richcatcloud.ui.search.activity.LawJieShaoActivity
import com.wt.richcatcloud.ui.search.activity.MoreCommentActivity
import com.wt.richcatcloud.ui.searchinfo.act.AllSearchActivity
import com.wt.richcatcloud.ui.searchinfo.act.SearchActivity
import com.wt.richcatcloud.ui.searchinfo.act.SearchCourseOrLawActivity
import com.wt.richcatcloud.ui.searchinfo.act.SearchListActivity
import com.wt.richcatcloud.ui.searchinfo.act.SearchResultAct
import com.wt.richcatcloud.ui.tab.HomeTabAct
import com.wt.richcatcloud.utils.dialog.ListDialog
import com.wt.richcatcloud.utils.dialog.ListThreeStageDialog
import com.wt.richcatcloud.utils.dialog.ListTwoStageDialog
import com.wt.richcatcloud.utils.dialog.TipsDialog
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs 10-13: search, find a lawyer, a lawyer's profile and reviews, favourite a lawyer; and the search screens nothing opens. */
@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {

    @Before
    fun agreed() {
        // The value is discarded; the property is read so the server is ready before any screen is
        // built.
        TestSupport.server
        // With the flag stored, HomeTabAct starts as it would after a past agreement.
        SPUtils.put(Configs.Keys.isAgreement(), true)
    }

    // ---- jobs

    @Test
    fun searchEverythingFromTheHomeSearchBar() {
        val home = start()
        // single() inside fragment() throws unless exactly one HomeFragement is attached.
        fragment<HomeFragement>(home).requireView().findViewById<View>(R.id.searchLayout).performClick()
        val search = next<SearchActivity>()
        val hot = search.findViewById<FlexboxLayout>(R.id.hotFlexBoxView)
        // The hot words come from a request, so the test waits for all six chips.
        waitFor { hot.childCount == 6 }
        assertEquals("离婚财产分割", texts(hot).first())
        // an empty keyword searches everything and is kept out of the history
        search.findViewById<EditText>(R.id.searchEditView).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The empty search leaves "historyAll" at "" and adds no chip.
        assertEquals("", SPUtils.getString("historyAll"))
        assertEquals(0, search.findViewById<FlexboxLayout>(R.id.historyFlexBoxView).childCount)

        val result = next<SearchResultAct>()
        val tabs = result.findViewById<XTabLayout>(R.id.xTabLayout)
        // Each of the 9 tabs is selected in turn, and its fragment is found by its index as a tag,
        // "0" to "8"; the count is read once the list is filled.
        val counts = (0 until 9).map { i ->
            select(tabs, i)
            val list = list(result.supportFragmentManager.findFragmentByTag("$i")!!)
            waitFor { list.adapter!!.itemCount > 0 }
            list.adapter!!.itemCount
        }
        // 服务 合同 律师 资讯 问答 法规 讲堂 科普 课程: each lists what the backend has (3 lawyers)
        assertTrue(counts.all { it > 0 })
        // Index 2 is the 律师 tab, which lists all three lawyers.
        assertEquals(3, counts[2])
        // 服务 and 合同 rows open their details
        for ((tab, key) in listOf(0 to "serviceId", 1 to "contractId")) {
            select(tabs, tab)
            row(list(result.supportFragmentManager.findFragmentByTag("$tab")!!), 0).findViewById<View>(R.id.itemLayout).performClick()
            // Reading nextStartedActivity takes the intent off the queue, so the next click's
            // intent is read fresh.
            assertFalse(shadowOf(result).nextStartedActivity.getStringExtra(key).isNullOrEmpty())
        }
        // a keyword on the 律师 tab narrows it
        select(tabs, 2)
        val lawyers = list(result.supportFragmentManager.findFragmentByTag("2")!!)
        result.findViewById<EditText>(R.id.editKeyword).apply { setText("劳动") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The keyword leaves one of the three lawyers.
        waitFor { lawyers.adapter!!.itemCount == 1 }
        // its row opens her profile; 电话咨询 and 在线咨询 open the consult screens
        val lawyerRow = row(lawyers, 0)
        // Each of the three targets on the same row must start its own screen; only the profile
        // checks the id, "2".
        for ((id, screen) in listOf(R.id.itemLayout to LawDetailsActivity::class.java, R.id.createOrderLayout to ConsultMobileOrderPayAct::class.java,
                R.id.chatLayout to ConsultLawAct::class.java)) {
            lawyerRow.findViewById<View>(id).performClick()
            val intent = shadowOf(result).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            if (id == R.id.itemLayout) assertEquals("2", intent.getStringExtra("id"))
        }
        // open a 资讯 result
        select(tabs, 3)
        val item = row(list(result.supportFragmentManager.findFragmentByTag("3")!!), 0)
        // The title is read before the click so the details screen can be matched against it.
        val title = item.findViewById<TextView>(R.id.titleText).text.toString()
        item.findViewById<View>(R.id.itemLayout).performClick()
        val news = next<NewsDetailsAct>()
        waitFor { texts(news.window.decorView).contains(title) }

        // a keyword goes into the history; the clear button's confirm empties it
        search.findViewById<EditText>(R.id.searchEditView).apply { setText("合同") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // A non-empty keyword adds exactly one history chip.
        assertEquals(1, search.findViewById<FlexboxLayout>(R.id.historyFlexBoxView).childCount)
        search.findViewById<View>(R.id.tvClear).performClick()
        shownDialog<TipsDialog>().findViewById<View>(R.id.btnConfirm).performClick()
        // Confirming the clear empties both the stored string and the chips.
        assertEquals("", SPUtils.getString("historyAll"))
        assertEquals(0, search.findViewById<FlexboxLayout>(R.id.historyFlexBoxView).childCount)
    }

    @Test
    fun findALawyerByRegionFieldAndRanking() {
        val home = start()
        // Position 1 is the 找律师 tab.
        tab(home, 1)
        val tab = fragment<SearchFragement>(home)
        val view = tab.requireView()
        val list = view.findViewById<RecyclerView>(R.id.searchRecyclerView)
        // tab.oneList must be filled as well as the list before the pickers are opened.
        waitFor { list.adapter!!.itemCount == 3 && tab.oneList.isNotEmpty() }

        // refusing CALL_PHONE prompts; its confirm opens the app's settings page
        home.supportFragmentManager.findFragmentByTag("XXPermissions")!!
            .onRequestPermissionsResult(1, arrayOf(Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_DENIED))
        // The denial is delivered straight to the fragment tagged "XXPermissions" with request
        // code 1, and the prompt it raises is confirmed.
        shownDialog<TipsDialog>().findViewById<View>(R.id.btnConfirm).performClick()
        // The confirm opens the system's app details settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).nextStartedActivity.action)

        // ranking: 接单数排序 lists by order count
        view.findViewById<View>(R.id.classifyLinear3).performClick()
        val sort = shownDialog<ListDialog>()
        // Three steps of the wheel land on 接单数排序, as the label check below confirms.
        spin(sort.findViewById(R.id.wheelView), 3)
        sort.findViewById<View>(R.id.btnConfirm).performClick()
        // With that ranking, 陈志强律师 moves from last to first.
        waitFor { names(list) == listOf("陈志强律师", "王明远律师", "李静律师") }
        assertEquals("接单数排序", view.findViewById<TextView>(R.id.tvClassify3).text)
        // harmless: pull to refresh drops the sort flag
        view.findViewById<SmartRefreshLayout>(R.id.smartRefresh).autoRefresh()
        // 1.5 s of looper time lets the refresh's delayed work run.
        later(1500)
        // Back to the unsorted order, and tab.code is reset to 0.
        waitFor { names(list) == listOf("王明远律师", "李静律师", "陈志强律师") }
        assertEquals(0, tab.code)

        // after a load-more, a new choice starts again from page 1
        view.findViewById<SmartRefreshLayout>(R.id.smartRefresh).autoLoadMore()
        // The load-more runs before a new filter is chosen, so the filters below must start again
        // from page 1.
        later(1500)
        settle()
        // field, then region
        view.findViewById<View>(R.id.classifyLinear2).performClick()
        // The field dialog appears after a delay, so the test waits for it.
        waitFor { ShadowDialog.getShownDialogs().any { it is ListTwoStageDialog } }
        // Confirming the default choice picks 婚姻家庭 with no sub-field, which leaves one lawyer.
        shownDialog<ListTwoStageDialog>().findViewById<View>(R.id.btnConfirm).performClick()
        waitFor { names(list) == listOf("王明远律师") }
        assertEquals("婚姻家庭-不限领域", view.findViewById<TextView>(R.id.tvClassify2).text)
        view.findViewById<View>(R.id.classifyLinear1).performClick()
        // The region's default confirm sets 北京市-北京市-朝阳区 and keeps the same single lawyer.
        shownDialog<ListThreeStageDialog>().findViewById<View>(R.id.threeBtnConfirm).performClick()
        assertEquals("北京市-北京市-朝阳区", view.findViewById<TextView>(R.id.tvClassify1).text)
        settle()
        assertEquals(listOf("王明远律师"), names(list))
        row(list, 0).findViewById<View>(R.id.searchLinearLayout).performClick()
        val details = next<LawDetailsActivity>()
        // The profile has loaded once its name is shown.
        waitFor { details.findViewById<TextView>(R.id.lawName).text == "王明远律师" }

        // the tab's search bar: SearchActivity(1) → SearchListActivity shows the matching lawyers
        view.findViewById<View>(R.id.searchLayout).performClick()
        val search = next<SearchActivity>()
        search.findViewById<EditText>(R.id.searchEditView).apply { setText("劳动") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val found = next<SearchListActivity>()
        val rows = found.findViewById<RecyclerView>(R.id.recyclerView)
        // The keyword 劳动 leaves only 李静律师.
        waitFor { names(rows) == listOf("李静律师") }
        // its field picker: 劳动工伤-不限领域 keeps her (sent as type1/type2)
        val shown = ShadowDialog.getShownDialogs().size
        found.findViewById<View>(R.id.classifyLinear2).performClick()
        waitFor { ShadowDialog.getShownDialogs().size > shown }
        // One step of the first wheel selects 劳动工伤.
        spin(shownDialog<ListTwoStageDialog>().findViewById(R.id.wheelView1), 1)
        shownDialog<ListTwoStageDialog>().findViewById<View>(R.id.btnConfirm).performClick()
        settle()
        assertEquals(listOf("李静律师"), names(rows))
        row(rows, 0).findViewById<View>(R.id.searchLinearLayout).performClick()
        // That row opens the profile with id "2".
        assertEquals("2", shadowOf(found).nextStartedActivity.getStringExtra("id"))
    }

    @Test
    fun viewALawyersProfileIntroductionAndReviews() {
        // lawyer(1) taps row 0 of the unsorted list, 王明远律师.
        val details = lawyer(1)
        TestSupport.screenshot(details, "lawyer-profile")
        assertEquals("北京明远律师事务所", details.findViewById<TextView>(R.id.tvInfo5).text)
        assertEquals(3, details.findViewById<RecyclerView>(R.id.lawRecyclerView).adapter!!.itemCount)
        // The profile shows three items in lawRecyclerView and one review.
        assertEquals(1, details.findViewById<RecyclerView>(R.id.pingJiaRecyclerView).adapter!!.itemCount)

        details.findViewById<View>(R.id.tvMore).performClick()
        val reviews = next<MoreCommentActivity>()
        val comments = reviews.findViewById<RecyclerView>(R.id.commentMore)
        // The adapter may be unset until the reviews load, hence the safe call.
        waitFor { comments.adapter?.itemCount == 1 }
        assertTrue(texts(row(comments, 0)).contains("王律师分析得很透彻，帮我理清了财产分割思路。"))

        details.findViewById<View>(R.id.lawJieShao).performClick()
        val firm = next<LawJieShaoActivity>()
        waitFor { firm.findViewById<TextView>(R.id.jieShaoName).text == "北京明远律师事务所" }
        // The firm page lists three entries.
        assertEquals(3, firm.findViewById<RecyclerView>(R.id.jieShaoShangView).adapter!!.itemCount)
    }

    @Test
    fun favouriteAndUnfavouriteALawyer() {
        // A session is needed, since favourites() sends the stored token.
        TestSupport.login()
        val details = lawyer(2)
        val heart = details.findViewById<ImageView>(R.id.lawCollect)
        // The starting state is read from the server, so the loop works either way; e.g. was =
        // false gives [true, false]: favourite, then unfavourite.
        val was = favourites().contains(2)
        for (expectOn in listOf(!was, was)) {
            // Toasts are reset so the wait sees this click's toast and not the previous one.
            ShadowToast.reset()
            heart.performClick()
            waitFor { latestToast() == "操作成功！" }
            // The heart's drawable must come from collect_y when on and collect_n when off.
            assertEquals(if (expectOn) R.mipmap.collect_y else R.mipmap.collect_n, shadowOf(heart.drawable).createdFromResId)
            assertEquals(expectOn, favourites().contains(2))
        }
    }

    // ---- rules and branches

    @Test
    fun searchHistoryKeepsNewestFirstAndHotWordsAreNotSaved() {
        // With code 1 the screen is the lawyer search.
        val search = Robolectric.buildActivity(SearchActivity::class.java, Intent().putExtra("code", 1)).setup().get()
        val edit = search.findViewById<EditText>(R.id.searchEditView)
        assertEquals("搜律师", edit.hint)
        for (word in listOf("婚姻", "劳动", "婚姻")) edit.apply { setText(word) }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Trace: 婚姻 gives [婚姻]; 劳动 gives [劳动, 婚姻]; 婚姻 again moves to the front, [婚姻, 劳动], with no
        // duplicate.
        assertEquals(listOf("婚姻", "劳动"), texts(search.findViewById(R.id.historyFlexBoxView)))
        val hot = search.findViewById<FlexboxLayout>(R.id.hotFlexBoxView)
        waitFor { hot.childCount > 0 }
        // The second hot word, 劳动仲裁, opens the list screen with the word filled in and is not
        // added to history.
        hot.getChildAt(1).performClick()
        assertEquals("劳动仲裁", next<SearchListActivity>().findViewById<EditText>(R.id.searchEditView).text.toString())
        assertEquals(listOf("婚姻", "劳动"), texts(search.findViewById(R.id.historyFlexBoxView)))
        // cancelling the clear keeps the history
        search.findViewById<View>(R.id.tvClear).performClick()
        shownDialog<TipsDialog>().findViewById<View>(R.id.btnCancel).performClick()
        assertEquals(2, search.findViewById<FlexboxLayout>(R.id.historyFlexBoxView).childCount)
    }

    @Test
    fun lawyerSearchWithNoMatchShowsTheEmptyView() {
        val found = Robolectric.buildActivity(SearchListActivity::class.java,
            Intent().putExtra("code", 1).putExtra("keywords", "无此律师")).setup().get()
        // The empty view appears only after the search answers.
        waitFor { found.findViewById<View>(R.id.base_empty_layout).visibility == View.VISIBLE }
        // When nothing matches, the refresh layout is hidden.
        assertEquals(View.GONE, found.findViewById<View>(R.id.refreshLayout).visibility)
    }

    @Test
    fun lawyerSearchLoadMoreKeepsTheFirstPage() {
        val found = Robolectric.buildActivity(SearchListActivity::class.java, Intent().putExtra("code", 1)).setup().get()
        val rows = found.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { rows.adapter!!.itemCount == 3 }
        // page 2 is empty: the three lawyers stay on screen
        found.findViewById<SmartRefreshLayout>(R.id.refreshLayout).autoLoadMore()
        // 1.5 s of looper time lets the load-more's delayed work run.
        later(1500)
        settle()
        assertEquals(3, rows.adapter!!.itemCount)
        // The list stays visible and is not swapped for the empty view.
        assertEquals(View.VISIBLE, found.findViewById<View>(R.id.refreshLayout).visibility)
    }

    @Test
    fun searchResultsSurviveARotation() {
        // The controller is kept so the activity can be recreated later.
        val result = Robolectric.buildActivity(SearchResultAct::class.java).setup()
        later(300)
        // The fragment is looked up on each call, since after recreate() it is a new instance.
        fun services() = list(result.get().supportFragmentManager.findFragmentByTag("0")!!)
        waitFor { services().adapter!!.itemCount > 0 }
        // Android rebuilds the screen's fragments with their no-argument constructors
        result.recreate()
        // The rebuilt fragments need the same 300 ms before their lists show.
        later(300)
        waitFor { services().adapter!!.itemCount > 0 }
    }

    @Test
    fun aNewKeywordReachesTabsNotOpenedYet() {
        val result = Robolectric.buildActivity(SearchResultAct::class.java).setup().get()
        later(300)
        result.findViewById<EditText>(R.id.editKeyword).apply { setText("劳动") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Tab 2 is opened only after the keyword was sent.
        select(result.findViewById(R.id.xTabLayout), 2)
        val lawyers = list(result.supportFragmentManager.findFragmentByTag("2")!!)
        waitFor { lawyers.adapter!!.itemCount > 0 }
        // The unopened 律师 tab still gets the keyword and lists one lawyer.
        assertEquals(1, lawyers.adapter!!.itemCount)
    }

    @Test
    fun allSearchActivityListsEachPage() {
        val act = Robolectric.buildActivity(AllSearchActivity::class.java).setup().get()
        val pager = act.findViewById<ViewPager2>(R.id.allSearchViewPager)
        for (page in 0 until 4) {
            pager.currentItem = page
            settle()
            // FragmentStateAdapter tags its fragments "f" plus the position.
            val list = list(act.supportFragmentManager.findFragmentByTag("f$page")!!)
            waitFor { list.adapter!!.itemCount > 0 }
        }
        // the field picker: after a later sub-field, a category with fewer sub-fields starts at its first
        waitFor { act.oneList.isNotEmpty() }
        act.findViewById<View>(R.id.btMoreChoose).performClick()
        val picker = shadowOf(act.application).latestPopupWindow.contentView
        // this picker's rows are smaller: a spin of 1 moves about 1.7 rows
        spin(picker.findViewById(R.id.wheel1), 1) // 合同纠纷 (7 sub-fields)
        spin(picker.findViewById(R.id.wheel2), 3) // its 6th
        spin(picker.findViewById(R.id.wheel1), -1) // 婚姻家庭 (3)
        // The button label joins the two wheels' choices as category-subfield.
        picker.findViewById<View>(R.id.wheelSure).performClick()
        assertEquals("婚姻家庭-离婚纠纷", act.findViewById<TextView>(R.id.btMoreChoose).text.toString())
    }

    @Test
    fun searchCourseOrLawActivityListsEachCode() {
        // Each code opens the same screen with a different list.
        for (code in 1..4) {
            val act = Robolectric.buildActivity(SearchCourseOrLawActivity::class.java, Intent().putExtra("code", code)).setup().get()
            val list = act.findViewById<RecyclerView>(R.id.recyclerView)
            waitFor { list.adapter!!.itemCount > 0 }
            // a row opens its details with its id
            if (code != 2) {
                row(list, 0).findViewById<View>(R.id.itemLayout).performClick()
                // Key by code: 1 courseId, 3 questionId, 4 lawsId; e.g. code 3 reads index 2,
                // "questionId"; code 2 never reaches this line.
                assertFalse(shadowOf(act).nextStartedActivity.getStringExtra(listOf("courseId", "", "questionId", "lawsId")[code - 1]).isNullOrEmpty())
            }
            // a keyword searches this code's list
            act.findViewById<EditText>(R.id.searchEditView).apply { setText("劳动") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
            // Lets the keyword search answer before the code-2 check.
            settle()
            if (code == 2) {
                assertEquals(1, list.adapter!!.itemCount)
                // For code 2 the row itself is clicked, not an itemLayout inside it.
                row(list, 0).performClick()
                val opened = shadowOf(act).nextStartedActivity
                assertEquals(ContractInfoAct::class.java.name, opened.component!!.className)
                assertFalse(opened.getStringExtra("contractId").isNullOrEmpty())
            }
        }
    }

    // ---- helpers

    private fun start(): HomeTabAct = Robolectric.buildActivity(HomeTabAct::class.java).setup().get().also { settle() }

    /**
     * Same as LoginJobsTest's tab(): index is the bottom bar's adapter position.
     */
    private fun tab(home: HomeTabAct, index: Int) {
        home.findViewById<RecyclerView>(R.id.tabBar).findViewHolderForAdapterPosition(index)!!
            .itemView.findViewById<View>(R.id.itemTab).performClick()
        settle()
    }

    /**
     * single() throws when the activity holds none or more than one fragment of type T.
     */
    private inline fun <reified T : Fragment> fragment(act: FragmentActivity): T =
        act.supportFragmentManager.fragments.filterIsInstance<T>().single()

    /** The 找律师 tab, then the lawyer's row: their profile. */
    private fun lawyer(id: Int): LawDetailsActivity {
        // The id is used as a row position, id - 1: lawyer(2) taps row 1.
        val home = start()
        tab(home, 1)
        val list = fragment<SearchFragement>(home).requireView().findViewById<RecyclerView>(R.id.searchRecyclerView)
        waitFor { list.adapter!!.itemCount == 3 }
        row(list, id - 1).findViewById<View>(R.id.searchLinearLayout).performClick()
        val details = next<LawDetailsActivity>()
        // userInfo is set once the profile request answers.
        waitFor { details.userInfo != null }
        return details
    }

    /** Taps a result tab: its list shows 300 ms later and reloads. */
    private fun select(tabs: XTabLayout, index: Int) {
        // Each tab waits 300 ms before it shows its list, so the looper is advanced past that.
        tabs.getTabAt(index)!!.select()
        later(300)
        settle()
    }

    /** A result page's list (the category column's rows hold lists of the same id). */
    private fun list(fragment: Fragment): RecyclerView =
        fragment.requireView().let { it.findViewById<View>(R.id.refreshLayout) ?: it }.findViewById(R.id.recyclerView)

    private fun row(list: RecyclerView, position: Int): View {
        // Rows get view holders only after layout; 720 px wide and at most 5000 px tall lets the
        // rows these tests read be bound, and a position that is still unbound makes !! throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 720, list.measuredHeight)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun names(list: RecyclerView): List<String> =
        (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<TextView>(R.id.searchName).text.toString() }

    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The lawyers the logged-in user has favourited, as the server lists them. */
    private fun favourites(): List<Int> {
        // Asks for page 1 of up to 50 favourited lawyers.
        val body = FormBody.Builder().add("collect", "1").add("page", "1").add("num", "50").build()
        // Joined without trimming, so the property must end with '/' for "api/lawyer/lists" to
        // form a valid path.
        val request = Request.Builder().url(System.getProperty("richcatcloud.api")!! + "api/lawyer/lists")
            .header("token", SPUtils.getString("token")).post(body).build()
        // A body without a "data" array throws, which fails the test.
        val data = OkHttpClient().newCall(request).execute().use { JSONObject(it.body()!!.string()) }.getJSONArray("data")
        return (0 until data.length()).map { data.getJSONObject(it).getInt("id") }
    }
}
