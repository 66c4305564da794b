/*
 * Drives the app's course and legal-service screens under Robolectric, starting from the home or
 * member tab, and checks both what the screens show and what the server records. A test clicks a
 * view, and `next()` then picks up the activity that the click started. `row` and `tap` turn a
 * RecyclerView position into a bound item and click a child of that item. `waitFor`, `settle` and
 * `pass` advance the main looper until the asynchronous loads have landed. The `api` helpers post
 * forms straight to the backend named by the `richcatcloud.api` system property, sending the token
 * the app stored at login, so tests that read server state must log in first.
 */
package com.wt.richcatcloud

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import com.androidkun.xtablayout.XTabLayout
import com.contrarywind.view.WheelView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.valtavia.library.utils.SPUtils
import com.wt.richcatcloud.TestSupport.latestToast
import com.wt.richcatcloud.TestSupport.next
import com.wt.richcatcloud.TestSupport.settle
import com.wt.richcatcloud.TestSupport.texts
import com.wt.richcatcloud.TestSupport.waitFor
import com.wt.richcatcloud.config.Configs
import com.wt.richcatcloud.ui.home.activity.*
import com.wt.richcatcloud.ui.member.activity.*
import com.wt.richcatcloud.ui.tab.HomeTabAct
import com.wt.richcatcloud.utils.dialog.ListDialog
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 25-28 (online courses) and 31-35 (legal services, service orders, rating, invoices), from the app's start. */
@RunWith(RobolectricTestRunner::class)
class CourseServiceJobsTest {

    // ---- the jobs

    @Test
    fun browseCoursesAndTheirCatalogue() {
        // `fromHome` builds the home tab, clicks the online-course entry and returns the
        // `CourseListNewAct` that the click started.
        val list = fromHome<CourseListNewAct>(R.id.onlineCourseLinear)
        // the first category (婚姻家庭) starts selected, so only its course is listed
        val rows = list.findViewById<RecyclerView>(R.id.rvCourseView)
        // Polls until the adapter holds exactly one row, so row 0 is the only course of the
        // preselected category.
        waitFor { rows.adapter!!.itemCount == 1 }
        tap(row(rows, 0), R.id.itemLayout)
        // `course()` blocks until `parentLayout` is visible, so the title and type read below come
        // from the loaded details and not from the layout's defaults.
        val details = course(next())
        assertEquals("婚姻家庭法律实务", details.findViewById<TextView>(R.id.textTitle).text.toString())
        assertEquals("婚姻家庭-离婚纠纷", details.findViewById<TextView>(R.id.textType).text.toString())
        // 课程目录 tab: the chapter list replaces the introduction
        catalogue(details)
        assertEquals(View.GONE, details.findViewById<View>(R.id.webView).visibility)
        // `containsAll` is used, so the order of the chapters and any extra rows do not affect the
        // check.
        val chapters = texts(details.findViewById(R.id.recyclerView))
        assertTrue(chapters.containsAll(listOf("第一讲 离婚时财产如何分割", "免费学习", "音频 婚前协议要点")))
    }

    @Test
    fun courseListActWorksWhenStarted() {
        // The server property is referenced before the activity is built, as `fromHome` also does,
        // because `CourseListAct` is started directly here and not from home.
        TestSupport.server
        val act = Robolectric.buildActivity(CourseListAct::class.java).setup().get()
        val rows = act.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { rows.adapter!!.itemCount == 3 } // 全部: every course
        assertEquals("课程列表", act.findViewById<TextView>(R.id.textBrandTitle).text.toString())
        tap(row(rows, 0), R.id.itemLayout)
        // In the unfiltered list, row 0 is a different course from the one in the
        // category-filtered list of the first test.
        assertEquals("交通事故理赔入门", course(next()).findViewById<TextView>(R.id.textTitle).text.toString())
    }

    @Test
    fun subscribeToACourseEndsUnpaid() {
        // The test logs in first because `orders()` below queries the server with the stored
        // token.
        TestSupport.login()
        val details = openCourse1()
        details.findViewById<View>(R.id.btnBuy).performClick()
        val pay = next<CourseOrderPayAct>()
        waitFor { pay.findViewById<View>(R.id.contentLayout).visibility == View.VISIBLE }
        // The price is read only after `contentLayout` turns visible, that is, after the order
        // info has loaded.
        assertEquals("￥99.00", pay.findViewById<TextView>(R.id.textPayPrice).text.toString())
        // Baseline total of type-3 orders with status "1" as the server counts them; the check
        // after the failed payment expects exactly one more.
        val before = orders(3, "1")
        pay.findViewById<View>(R.id.btnSubmit).performClick()
        // The toast is read without waiting, so this rejection happens synchronously inside the
        // click.
        assertEquals("请选择支付方式", latestToast())
        pay.findViewById<View>(R.id.alipayLayout).performClick()
        pay.findViewById<android.widget.CheckBox>(R.id.checkBox).isChecked = true
        pay.findViewById<View>(R.id.btnSubmit).performClick()
        // Alipay answers 5000: the order is placed on the server and stays unpaid
        waitFor { latestToast() == "支付失败" }
        assertEquals(before + 1, orders(3, "1"))
        // The server's `is_buy` flag for course 1 must still be false after the failed payment.
        assertFalse(api("/api/goods/courseDetails", "course_id" to 1).getJSONObject("data").getJSONObject("details").getBoolean("is_buy"))
    }

    @Test
    fun playChaptersAndRecordProgress() {
        TestSupport.login()
        val details = openCourse1()
        val chapters = catalogue(details)
        // `chapter(1)` is the first entry of `chapter_list`; its view count is the baseline that
        // the wait after playback compares against.
        val views = chapter(1).getInt("views")
        tap(row(chapters, 0), R.id.itemLayout) // free video chapter: the (stand-in) player shows
        assertEquals(View.VISIBLE, details.findViewById<View>(R.id.videoView).visibility)
        assertTrue(details.mVideoHelper!!.isPlaying)
        assertEquals(View.VISIBLE, row(chapters, 0).findViewById<View>(R.id.studyingLayout).visibility)
        // playing to the end records the chapter as finished and reloads the details
        pass(61_000)
        waitFor { chapter(1).getInt("views") == views + 1 }
        // The banner turning visible marks the details reload that follows the finished chapter.
        waitFor { details.findViewById<View>(R.id.xBanner).visibility == View.VISIBLE }
        // a locked chapter opens the order screen
        tap(row(chapters, 1), R.id.itemLayout)
        // Reads the started intent instead of calling `next()`: only the target class is checked,
        // and the pay screen is not driven.
        assertEquals(CourseOrderPayAct::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun mySubscribedCoursesLoadMoreKeepsTheGrid() {
        TestSupport.login()
        // `fromMember` switches to the member tab (tab bar index 4), clicks `user3` and returns
        // the started `CourseActivity`.
        val courses = fromMember<CourseActivity>(R.id.user3)
        val grid = courses.findViewById<RecyclerView>(R.id.courseRecyclerView)
        waitFor { grid.adapter!!.itemCount == 3 }
        row(grid, 0).performClick()
        assertEquals("交通事故理赔入门", course(next()).findViewById<TextView>(R.id.textTitle).text.toString())
        // pulling up loads page 2, which is empty: it is appended to the grid and the spinner stops
        val refresh = courses.findViewById<SmartRefreshLayout>(R.id.smartRefresh)
        refresh.autoLoadMore()
        // Each poll advances the clock by 100 ms, so the load-more request can complete and the
        // refresh state can fall back to `None`.
        waitFor { pass(100); refresh.state == RefreshState.None }
        // Page 2 is empty, so appending it leaves the count at 3.
        assertEquals(3, grid.adapter!!.itemCount)
    }

    @Test
    fun browseServicesByCategory() {
        val list = fromHome<ServiceListAct>(R.id.moreLayout)
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { rows.adapter!!.itemCount == 4 } // 全部
        // The brand bar opens a `ListDialog`; the wheel is spun to its last entry and confirming
        // applies that entry as the category.
        list.findViewById<View>(R.id.brandLayout).performClick()
        val dialog = TestSupport.shownDialog<ListDialog>()
        spinToLast(dialog.findViewById(R.id.wheelView))
        dialog.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals("个人服务", list.findViewById<TextView>(R.id.textBrandTitle).text.toString())
        // `ids` reads each row's JSON `id` with `optInt`, so a row without an id counts as 0.
        waitFor { ids(rows) == listOf(1, 4) }
        val child = list.findViewById<RecyclerView>(R.id.rvChild)
        tap(row(child, 0), R.id.itemLayout) // 律师函
        waitFor { ids(rows) == listOf(1) }
        tap(row(child, 0), R.id.itemLayout) // tapped again: the filter is cleared
        waitFor { ids(rows) == listOf(1, 4) }
        // With the category filter back in place, row 1 is service 4.
        tap(row(rows, 1), R.id.itemLayout)
        val details = next<ServiceDetailsActivity>()
        // Waits on every text under the decor view, because the details text can land anywhere in
        // the page.
        waitFor { texts(details.window.decorView).contains("免费法律体检") }
    }

    @Test
    fun buyAServiceAndFillItsIntakeForm() {
        TestSupport.login()
        val list = fromHome<ServiceListAct>(R.id.moreLayout)
        val rows = list.findViewById<RecyclerView>(R.id.recyclerView)
        // The row is located by id instead of position, so the test does not depend on the list's
        // order.
        waitFor { ids(rows).contains(4) }
        tap(row(rows, ids(rows).indexOf(4)), R.id.itemLayout)
        val details = next<ServiceDetailsActivity>()
        // Lets the details finish loading before the buy button is clicked.
        settle()
        details.findViewById<View>(R.id.serviceToBuy).performClick()
        val pay = next<ServiceOrderPayAct>()
        waitFor { pay.findViewById<View>(R.id.contentLayout).visibility == View.VISIBLE }
        pay.findViewById<View>(R.id.wechatLayout).performClick()
        pay.findViewById<View>(R.id.btnSubmit).performClick()
        // A payment channel is chosen, but the unchecked agreement box alone blocks the submit.
        assertEquals("请阅读并同意《用户须知函》", latestToast())
        pay.findViewById<android.widget.CheckBox>(R.id.checkBox).isChecked = true
        pay.findViewById<View>(R.id.btnSubmit).performClick()
        // price 0: paid without a payment channel, then the intake form
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val work = next<ServiceOrderWorkAct>()
        // The order number handed to the form screen is kept so the server's record can be checked
        // afterwards.
        val sn = work.intent.getStringExtra("orderSn")!!
        val form = work.findViewById<android.view.ViewGroup>(R.id.contentLayout)
        // The form adds one child per intake field, and this service has a single field.
        waitFor { form.childCount == 1 }
        form.getChildAt(0).findViewById<EditText>(R.id.editValue).setText("房东不退押金")
        work.findViewById<View>(R.id.btnSubmit).performClick()
        waitFor { latestToast() == "提交成功" }
        val done = next<ServiceOrderPaySuccessAct>()
        assertTrue(texts(done.window.decorView).contains("你购买的服务已生效，快去查看一下吧"))
        val order = order(sn)
        // After the form is submitted, the server reports status 2 for the order.
        assertEquals(2, order.getInt("status"))
        // `work_order_json` is stored as a string holding a JSON array; the first field's
        // `trueValue` must be the text entered above.
        assertEquals("房东不退押金", org.json.JSONArray(order.getString("work_order_json")).getJSONObject(0).getString("trueValue"))

        // a paid service: WeChat's answer, then the provider's notice; its intake form is accepted too
        tap(row(rows, ids(rows).indexOf(2)), R.id.itemLayout)
        next<ServiceDetailsActivity>().also { settle() }.findViewById<View>(R.id.serviceToBuy).performClick()
        val paid = next<ServiceOrderPayAct>()
        waitFor { paid.findViewById<View>(R.id.contentLayout).visibility == View.VISIBLE }
        paid.findViewById<View>(R.id.wechatLayout).performClick()
        paid.findViewById<android.widget.CheckBox>(R.id.checkBox).isChecked = true
        paid.findViewById<View>(R.id.btnSubmit).performClick()
        // Settles first, so the pay request completes before the WeChat result is simulated.
        settle()
        TestSupport.wechatPaid()
        TestSupport.providerNotice()
        settle()
        // The form is submitted with no fields filled in and must still lead to the success
        // screen.
        next<ServiceOrderWorkAct>().findViewById<View>(R.id.btnSubmit).performClick()
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        next<ServiceOrderPaySuccessAct>()
    }

    @Test
    fun trackServiceOrdersWithTheirRowButtons() {
        TestSupport.login()
        // An order placed through the API and never paid, so it stays pending and appears under
        // the first tab.
        val pending = api("/api/order/place", "type" to 1, "goods_id" to 1).getJSONObject("data").getString("order_sn")
        // A second order that is placed and paid through the free-payment endpoint, which puts it
        // in service.
        val inService = freeServiceOrder()
        val orders = fromMember<ServiceOrderAct>(R.id.user_1)
        // 待付款: 去支付 opens the pay screen for that order
        tap(orderRow(orders, pending), R.id.btnClose)
        val pay = next<ServiceOrderPayAct>()
        // `orderInfo` arrives as a JSON string, and its `order_sn` must be the pending order's
        // number.
        assertEquals(pending, JSONObject(pay.intent.getStringExtra("orderInfo")!!).getString("order_sn"))
        // 服务中: 提交工单, then the row opens the details, where the order number is copied
        tab(orders, 1)
        tap(orderRow(orders, inService), R.id.btnPayByCall)
        assertEquals(inService, next<ServiceOrderWorkAct>().intent.getStringExtra("orderSn"))
        tap(orderRow(orders, inService), R.id.itemLayout)
        val details = next<ServiceOrderDetailsAct>()
        waitFor { details.findViewById<View>(R.id.parentLayout).visibility == View.VISIBLE }
        assertEquals("服务中", details.findViewById<TextView>(R.id.textStatus).text.toString())
        details.findViewById<View>(R.id.copyLayout).performClick()
        assertEquals("复制成功", latestToast())
        val clip = details.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copy button must put the order number itself, as text, as the first item of the
        // primary clip.
        assertEquals(inService, clip.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun rateACompletedService() {
        TestSupport.login()
        val orders = fromMember<ServiceOrderAct>(R.id.user_1)
        tab(orders, 2)
        // `SEEDED` is already completed on the server, so it is listed under tab 2 without any
        // setup.
        tap(orderRow(orders, SEEDED), R.id.itemLayout)
        val details = next<ServiceOrderDetailsAct>()
        waitFor { details.findViewById<View>(R.id.btnComment).visibility == View.VISIBLE }
        details.findViewById<View>(R.id.btnApplyInvoice).performClick()
        assertEquals("申请发票", latestToast()) // here it only shows a toast
        details.findViewById<View>(R.id.btnComment).performClick()
        val rate = next<ServiceOrderCommentAct>()
        waitFor { texts(rate.window.decorView).contains("合同审查") }
        rate.findViewById<View>(R.id.btnSubmit).performClick()
        // With no ratings given, the submit names the response-speed rating first.
        assertEquals("请选择响应速度", latestToast())
        listOf(R.id.ratingBar1, R.id.ratingBar2, R.id.ratingBar3).forEach { rate.findViewById<RatingBar>(it).rating = 5f }
        rate.findViewById<EditText>(R.id.editRemark).setText("审查很细致")
        rate.findViewById<View>(R.id.btnSubmit).performClick()
        waitFor { latestToast() == "评价成功" }
        // The server marks the order as commented once the rating is accepted.
        assertEquals(1, order(SEEDED).getInt("is_comment"))
    }

    @Test
    fun requestAndViewAnInvoiceFromTheOrderRows() {
        TestSupport.login()
        val sn = freeServiceOrder()
        val orders = fromMember<ServiceOrderAct>(R.id.user_1)
        tab(orders, 1)
        // On an in-service row, `btnEdl` shows the toast and starts `GetInvoiceActivity`.
        tap(orderRow(orders, sn), R.id.btnEdl)
        assertEquals("申请发票", latestToast())
        val apply = next<GetInvoiceActivity>()
        // Choosing `rb4` yields `head_type` 2 on the server, which the assertion below reads back.
        apply.findViewById<View>(R.id.rb4).performClick()
        apply.findViewById<EditText>(R.id.invoiceGeName).setText("张小猫")
        apply.findViewById<EditText>(R.id.invoiceGetName).setText("张小猫")
        apply.findViewById<EditText>(R.id.invoicePhone).setText("13800138000")
        apply.findViewById<EditText>(R.id.invoiceAddress).setText("科技园1号")
        apply.findViewById<View>(R.id.invoiceButton).performClick()
        // The invoice screen closes itself only once the request has succeeded.
        waitFor { apply.isFinishing }
        val inv = api("/api/order/invoiceDetails", "order_sn" to sn).getJSONObject("data").getJSONObject("details")
        // The list mixes an Int and a String; `assertEquals` compares the two lists element by
        // element with `equals`.
        assertEquals(listOf(1, 2, "张小猫"), listOf(inv.getInt("status"), inv.getInt("head_type"), inv.getString("personal_name")))
        // 已完成: 发票信息 shows the invoice of the completed order
        tab(orders, 2)
        // On a completed row, `btnBuy` opens `InvoiceDetailsActivity` for that order.
        tap(orderRow(orders, SEEDED), R.id.btnBuy)
        val view = next<InvoiceDetailsActivity>()
        waitFor { texts(view.window.decorView).contains("已开票") }
        assertTrue(texts(view.window.decorView).containsAll(listOf("个人", "普通发票", "199.00元")))
    }

    // ---- rules and branches

    @Test
    fun aWechatPaidCourseIsSubscribedAndItsLockedChaptersPlay() {
        // Logs in by code with its own number instead of through `login()`.
        TestSupport.loginByCode("13800138022")
        val details = openCourse1()
        details.findViewById<View>(R.id.btnBuy).performClick()
        val pay = next<CourseOrderPayAct>()
        waitFor { pay.findViewById<View>(R.id.contentLayout).visibility == View.VISIBLE }
        pay.findViewById<View>(R.id.wechatLayout).performClick()
        pay.findViewById<android.widget.CheckBox>(R.id.checkBox).isChecked = true
        pay.findViewById<View>(R.id.btnSubmit).performClick()
        settle(1500) // WeChat is not installed: nothing comes back by itself
        assertFalse(details.isFinishing)
        TestSupport.wechatPaid()
        settle()
        // The course details screen closes once the payment is confirmed.
        assertTrue(details.isFinishing)
        val done = next<CourseOrderPaySuccessAct>()
        assertTrue(texts(done.window.decorView).contains("恭喜订阅成功，快去继续吧"))
        // the provider's notice: the course is bought, and its locked audio chapter plays
        TestSupport.providerNotice()
        done.findViewById<View>(R.id.btnGray).performClick()
        // `btnGray` reopens the course, and `course()` waits until the reloaded details are shown.
        val bought = course(next())
        assertEquals("已订阅", bought.findViewById<TextView>(R.id.btnBuy).text.toString())
        // Catalogue row 2 is the locked audio chapter, which plays now that the course is bought.
        tap(row(catalogue(bought), 2), R.id.itemLayout)
        assertTrue(bought.mVideoHelper!!.isPlaying)
    }

    @Test
    fun backWhilePlayingRecordsThePositionThenCloses() {
        TestSupport.login()
        // Course 2 is opened directly by id, passed as the string extra `courseId`.
        val details = course(Robolectric.buildActivity(CourseDetailsAct::class.java,
            android.content.Intent().putExtra("courseId", "2")).setup().get())
        tap(row(catalogue(details), 0), R.id.itemLayout) // free video chapter
        pass(5_000)
        // The back key is delivered straight to `onKeyDown` instead of through `onBackPressed`.
        details.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(details.isFinishing) // back is held until the server has the position
        waitFor { details.isFinishing }
    }

    @Test
    fun ratingLabelsAndAnEmptyInvoiceForm() {
        TestSupport.login()
        val rate = Robolectric.buildActivity(ServiceOrderCommentAct::class.java,
            android.content.Intent().putExtra("orderSn", SEEDED)).setup().get()
        val bar = rate.findViewById<RatingBar>(R.id.ratingBar1)
        val label = rate.findViewById<TextView>(R.id.textType1)
        // Each step sets the rating and then reads the label, so ratings 2 through 5 map in order
        // to the four labels; rating 1 is not checked.
        assertEquals(listOf("差", "一般", "很好", "非常好"), listOf(2f, 3f, 4f, 5f).map { bar.rating = it; label.text.toString() })
        // the invoice form has no checks of its own: the server answers
        val apply = Robolectric.buildActivity(GetInvoiceActivity::class.java,
            android.content.Intent().putExtra("orderId", freeServiceOrder())).setup().get()
        apply.findViewById<View>(R.id.invoiceButton).performClick()
        // The error message comes back from the server and is shown as a toast.
        waitFor { latestToast() == "请填写发票抬头" }
        assertFalse(apply.isFinishing)
    }

    // ---- helpers

    private val SEEDED = "202403031000000003" // user 1's completed 合同审查 order (seed.json)

    /**
     * Stores the agreement flag and builds the home tab, then clicks the entry with the given id;
     * the reified `T` lets `next()` check the type of the started activity.
     */
    private inline fun <reified T : android.app.Activity> fromHome(id: Int): T {
        TestSupport.server
        SPUtils.put(Configs.Keys.isAgreement(), true)
        val home = Robolectric.buildActivity(HomeTabAct::class.java).setup().get()
        settle()
        home.findViewById<View>(id).performClick()
        return next()
    }

    /**
     * Does not reference the server property, so callers log in first; after the click it advances
     * 400 ms so the screen's first load has run.
     */
    private inline fun <reified T : android.app.Activity> fromMember(id: Int): T {
        SPUtils.put(Configs.Keys.isAgreement(), true)
        val home = Robolectric.buildActivity(HomeTabAct::class.java).setup().get()
        settle()
        tap(row(home.findViewById(R.id.tabBar), 4), R.id.itemTab)
        settle()
        home.findViewById<View>(id).performClick()
        val act = next<T>()
        pass(400)
        return act
    }

    /**
     * Takes the same path as the first test and returns course 1's details once they are loaded.
     */
    private fun openCourse1(): CourseDetailsAct {
        val list = fromHome<CourseListNewAct>(R.id.onlineCourseLinear)
        val rows = list.findViewById<RecyclerView>(R.id.rvCourseView)
        waitFor { rows.adapter!!.itemCount == 1 }
        tap(row(rows, 0), R.id.itemLayout)
        return course(next())
    }

    private fun course(act: CourseDetailsAct) = act.also { a -> waitFor { a.findViewById<View>(R.id.parentLayout).visibility == View.VISIBLE } }

    private fun catalogue(details: CourseDetailsAct): RecyclerView {
        details.findViewById<XTabLayout>(R.id.xTabLayout).getTabAt(1)!!.select() // 课程目录
        return details.findViewById<RecyclerView>(R.id.recyclerView).also { row(it, 0) }
    }

    /**
     * `idleFor` runs the main-looper tasks due within `ms` of virtual time, and `settle(300)` then
     * lets the resulting work finish.
     */
    private fun pass(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle(300)
    }

    /**
     * Waits for the adapter to hold position `i`, scrolls to it so a holder is created, then waits
     * for that holder to be bound; an out-of-range `i` fails inside `waitFor`.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        waitFor { rv.adapter!!.itemCount > i }
        rv.scrollToPosition(i)
        waitFor { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Asserts the child is visible before clicking, so a hidden button fails the test instead of
     * being clicked.
     */
    private fun tap(row: View, id: Int) = row.findViewById<View>(id).also { assertEquals(View.VISIBLE, it.visibility) }.performClick()

    private fun tab(orders: ServiceOrderAct, i: Int) {
        tap(row(orders.findViewById(R.id.rvTab), i), R.id.itemLayout)
        settle()
    }

    /**
     * The unchecked cast covers only the element type; any other adapter class throws at the cast,
     * and non-JSON rows would throw when they are read.
     */
    @Suppress("UNCHECKED_CAST")
    private fun rowsOf(rv: RecyclerView) = (rv.adapter as BGARecyclerViewAdapter<JSONObject>).data

    private fun ids(rv: RecyclerView) = rowsOf(rv).map { it.optInt("id") }

    /**
     * Waits until the order number is listed, then uses its index in the data as the adapter
     * position.
     */
    private fun orderRow(orders: ServiceOrderAct, sn: String): View {
        val rv = orders.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { rowsOf(rv).any { it.optString("order_sn") == sn } }
        return row(rv, rowsOf(rv).indexOfFirst { it.optString("order_sn") == sn })
    }

    /** Turns a ListDialog's wheel as far as it goes, as a finger drag would. */
    private fun spinToLast(wheel: WheelView) {
        // A down at y=100, two moves to y=-5000 and an up, spaced 1000 ms apart, drag the wheel
        // past its last item; `pass(400)` lets it come to rest.
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to -5000f, MotionEvent.ACTION_MOVE to -5000f, MotionEvent.ACTION_UP to -5000f)
            .forEachIndexed { i, (action, y) -> wheel.onTouchEvent(MotionEvent.obtain(0, i * 1000L, action, 10f, y, 0)) }
        pass(400)
    }

    // server side, over HTTP with the app's token

    private fun api(path: String, vararg p: Pair<String, Any>): JSONObject {
        // Every parameter is sent as its `toString()`, so Int and String values arrive in the same
        // form.
        val form = FormBody.Builder().apply { p.forEach { add(it.first, it.second.toString()) } }.build()
        // The trailing slash of the base URL is trimmed before the path is appended; a missing
        // property throws here.
        val req = Request.Builder().url(System.getProperty("richcatcloud.api")!!.trimEnd('/') + path)
            .header("token", SPUtils.getString("token")).post(form).build()
        // The call runs synchronously, `use` closes the response, and the body must parse as a
        // JSON object.
        return OkHttpClient().newCall(req).execute().use { JSONObject(it.body()!!.string()) }
    }

    /**
     * Uses the server's `total` field, not the number of returned rows, so the count does not
     * depend on the limit of 100.
     */
    private fun orders(type: Int, status: String) = api("/api/order/orderList", "type" to type, "status" to status, "limit" to 100).getJSONObject("data").getInt("total")

    private fun order(sn: String) = api("/api/order/orderDetails", "order_sn" to sn).getJSONObject("data").getJSONObject("details")

    /**
     * Chapters are numbered from 1 here, so `chapter(1)` is array index 0.
     */
    private fun chapter(i: Int) = api("/api/goods/courseDetails", "course_id" to 1).getJSONObject("data").getJSONObject("details").getJSONArray("chapter_list").getJSONObject(i - 1)

    /** A paid (free) 免费法律体检 order, in service. */
    private fun freeServiceOrder(): String {
        val sn = api("/api/order/place", "type" to 1, "goods_id" to 4).getJSONObject("data").getString("order_sn")
        // The free-payment call with type "service" moves the order in place of a real payment.
        api("/api/order/freePayment", "order_sn" to sn, "type" to "service")
        return sn
    }
}
