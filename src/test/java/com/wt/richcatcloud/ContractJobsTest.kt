/*
 * Robolectric tests of contract templates from browsing to payment, file download and e-mail, and
 * of contract orders and coupons. Flows start from the home tab host and follow screens through
 * next. openContract leads through the template list to one template's details. The pay screen
 * receives the coupon chooser's result by hand through receiveResult. List helpers match rows by
 * their adapter data, read as JSONObjects keyed by title, tabTitle or order_sn, rather than by
 * rendered text. post calls the backend directly with the token the app has stored, both to create
 * server state (an order) and to check it (is_buy, order lists). Tests that buy or list orders log
 * in first, so that token exists.
 */
package com.wt.richcatcloud

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import com.google.android.material.tabs.TabLayout
import com.valtavia.library.utils.SPUtils
import com.wt.richcatcloud.TestSupport.latestToast
import com.wt.richcatcloud.TestSupport.next
import com.wt.richcatcloud.TestSupport.shownDialog
import com.wt.richcatcloud.TestSupport.waitFor
import com.wt.richcatcloud.config.Configs
import com.wt.richcatcloud.ui.home.activity.*
import com.wt.richcatcloud.ui.member.activity.ContractOrderAct
import com.wt.richcatcloud.ui.member.activity.CouponActivity
import com.wt.richcatcloud.ui.member.activity.CouponChooseAct
import com.wt.richcatcloud.ui.searchinfo.act.SearchActivity
import com.wt.richcatcloud.ui.tab.HomeTabAct
import com.wt.richcatcloud.utils.dialog.ContractInfoDialog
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

/** Contract templates (browse, search, buy, download, e-mail), contract orders and coupons. */
@RunWith(RobolectricTestRunner::class)
class ContractJobsTest {

    @Test
    fun browseContractTemplates() {
        // The first template under the labour category opens with its price shown with two
        // decimals.
        val info = openContract("劳动工伤", "劳动合同（通用版）")
        assertEquals("9.90", text(info, R.id.textPrice))
        assertEquals("（本文由北京明远律师事务所专业指导）", text(info, R.id.textLawTitle))
        // the text starts clipped to 100 dp; 展开全部 lets it wrap, 收起 clips it again
        info.findViewById<View>(R.id.openOrCloseLayout).performClick()
        assertEquals("收起", text(info, R.id.textOpenOrClose))
        // Expanded, the text view's height is WRAP_CONTENT. Collapsed, it is App.dp2px(100f), so
        // the checks compare layout params, not measured size.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, info.findViewById<View>(R.id.webView).layoutParams.height)
        info.findViewById<View>(R.id.openOrCloseLayout).performClick()
        assertEquals("展开全部", text(info, R.id.textOpenOrClose))
        assertEquals(App.dp2px(100f), info.findViewById<View>(R.id.webView).layoutParams.height)
    }

    @Test
    fun searchContractTemplates() {
        home().findViewById<View>(R.id.contractLayout).performClick()
        val first = next<ContractListNewAct>()
        first.findViewById<View>(R.id.searchKeyword).performClick()
        val search = next<SearchActivity>()
        search.findViewById<EditText>(R.id.searchEditView).apply { setText("租赁"); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // Starting a search closes the list it came from. The keyword result opens a fresh
        // ContractListAct.
        assertTrue(first.isFinishing)
        val list = next<ContractListAct>()
        val grid = list.findViewById<RecyclerView>(R.id.recyclerView)
        // titles reads the adapter's data, so the check holds even before the rows are laid out.
        waitFor { titles(grid) == listOf("房屋租赁合同") }
        // 合同纠纷 has 7 sub-categories: 5 are shown with 展开..., which opens all 7 and 收起...
        list.findViewById<View>(R.id.brandLayout).performClick()
        val picker = shownDialog<ListDialog>()
        // The wheel is turned three steps before confirming, which lands on the category that the
        // next line checks.
        TestSupport.spin(picker.findViewById(R.id.wheelView), 3)
        picker.findViewById<View>(R.id.btnConfirm).performClick()
        assertEquals("合同纠纷", text(list, R.id.textBrandTitle))
        val child = list.findViewById<RecyclerView>(R.id.rvChild)
        assertEquals(listOf("借贷纠纷", "买卖租赁", "建设工程", "承揽加工", "技术合同", "展开..."), titles(child))
        click(child, "展开...")
        // Eight entries means the seven sub-categories plus the 收起... entry.
        assertEquals(8, titles(child).size)
        assertEquals("收起...", titles(child).last())
        click(child, "收起...")
        assertEquals("展开...", titles(child).last())
        // The collapse toggles do not change the template grid, which still holds only the search
        // result.
        waitFor { titles(grid) == listOf("房屋租赁合同") }
        click(grid, "房屋租赁合同")
        val info = next<ContractInfoAct>()
        waitFor { text(info, R.id.textTitle) == "房屋租赁合同" }
        // HeTongActivity, which nothing opens, shows its empty page when started
        val heTong = Robolectric.buildActivity(HeTongActivity::class.java).setup().get()
        assertFalse(heTong.isFinishing)
    }

    @Test
    fun buyContractTemplateWithCoupon() {
        // Buying needs a logged-in user, since the order is placed under the stored token.
        TestSupport.login()
        val info = openContract("劳动工伤", "劳动合同（通用版）")
        info.findViewById<View>(R.id.btnDownloadPrice).performClick()
        shownDialog<ContractInfoDialog>().findViewById<View>(R.id.btnPay).performClick()
        val pay = next<ContractOrderPayAct>()
        // With no coupon chosen, the pay price equals the template's 9.90.
        waitFor { text(pay, R.id.textCouponStatus) == "不使用优惠券" && text(pay, R.id.textPayPrice) == "￥9.90" }
        pay.findViewById<View>(R.id.alipayLayout).performClick()
        pay.findViewById<View>(R.id.btnSubmit).performClick()
        // Submitting with Alipay picked but the agreement box unticked is stopped with this toast
        // before any order is sent.
        assertEquals("请阅读并同意《用户须知函》", latestToast())
        pay.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        pay.findViewById<View>(R.id.btnSubmit).performClick()
        waitFor { latestToast() == "支付失败" } // Alipay answers unpaid
        // Clears what the failed payment queued, so next takes the coupon chooser.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()

        pay.findViewById<View>(R.id.textCouponStatus).performClick()
        val choose = next<CouponChooseAct>()
        val coupons = choose.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { titles(coupons).contains("合同下载券") }
        click(coupons, "合同下载券", R.id.btnUse)
        assertTrue(choose.isFinishing)
        // The chooser's result is handed to the pay screen by hand, because Robolectric does not
        // deliver results between separately built activities.
        shadowOf(pay).receiveResult(choose.intent, shadowOf(choose).resultCode, shadowOf(choose).resultIntent)
        // A 10.0 coupon on a 9.90 price: 9.90 − 10.0 would be −0.10, but the pay price shows
        // ￥0.00, so the discount does not take the price below zero.
        assertEquals("-￥10.0", text(pay, R.id.textCouponStatus))
        assertEquals("￥0.00", text(pay, R.id.textPayPrice))
        // the coupon covers the price: the order is placed and paid without a payment channel
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        pay.findViewById<View>(R.id.btnSubmit).performClick()
        // The order is placed over the network, so the test waits until a screen is queued before
        // taking it.
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        val success = next<ContractOrderPaySuccessAct>()
        assertEquals("支付成功", text(success, R.id.textSuccess))
        // Success closes the template details that started the purchase. The gray button then
        // opens them again, now showing the download text.
        assertTrue(info.isFinishing)
        success.findViewById<View>(R.id.btnGray).performClick()
        val again = next<ContractInfoAct>()
        waitFor { text(again, R.id.btnDownloadPrice) == "下载文档" }
        // The server marks the template as bought, read straight from the backend.
        assertTrue(post("api/goods/contractDetails", "contract_id" to "1").getJSONObject("data").getJSONObject("details").getBoolean("is_buy"))
    }

    @Test
    fun downloadOrEmailBoughtContract() {
        TestSupport.login()
        val info = openContract("合同纠纷", "房屋租赁合同")
        // A template the user already owns shows 下载文档 instead of a price.
        assertEquals("下载文档", text(info, R.id.btnDownloadPrice))
        info.findViewById<View>(R.id.btnDownload2).performClick()
        val dialog = shownDialog<ContractInfoDialog>()
        // For an owned template the dialog hides the pay button and offers download only.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.btnPay).visibility)
        dialog.findViewById<View>(R.id.btnDownload).performClick()
        val file = next<ContractFileAct>()
        // The file screen loads the document's url; only its ending is checked, because the base
        // comes from the test backend.
        waitFor { text(file, R.id.textFileUrl).endsWith("/files/contract_2.doc") }
        file.findViewById<View>(R.id.btnCopy).performClick()
        assertEquals("复制成功", latestToast())
        val clip = file.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied clip holds exactly the url the screen shows.
        assertEquals(text(file, R.id.textFileUrl), clip.primaryClip!!.getItemAt(0).text.toString())

        file.findViewById<View>(R.id.btnSend).performClick()
        val send = next<ContractFileSendAct>()
        // An address with nothing after the @ is rejected by the screen before any request is
        // sent.
        send.findViewById<EditText>(R.id.editEmail).setText("abc@")
        send.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("请输入正确的邮箱地址", latestToast())
        send.findViewById<EditText>(R.id.editEmail).setText("me@example.com")
        send.findViewById<View>(R.id.btnSubmit).performClick()
        waitFor { latestToast() == "发送成功，请注意查收" }
        // The screen closes only after a delay, so half a second of looper time passes first.
        tick(500)
        assertTrue(send.isFinishing)
    }

    @Test
    fun reviewContractOrdersWithRowButtons() {
        TestSupport.login()
        // An order for template 3 is placed through the API, so a pending order with a known
        // number exists before the order list opens.
        val sn = post("api/order/place", "type" to "2", "goods_id" to "3").getJSONObject("data").getString("order_sn")
        val act = home()
        act.findViewById<RecyclerView>(R.id.tabBar).findViewHolderForAdapterPosition(4)!!.itemView.findViewById<View>(R.id.itemTab).performClick()
        TestSupport.settle()
        act.findViewById<View>(R.id.user_2).performClick()
        val orders = next<ContractOrderAct>()
        // Lets the list's first load and its timers start before rows are read.
        tick(300)
        val rows = orders.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { rowsOf(rows).any { it.optString("order_sn") == sn } }
        // a pending row counts its pay time down every second
        val left = rowsOf(rows).first { it.optString("order_sn") == sn }.optLong("wait_paytime")
        tick(1000)
        // One second of looper time lowers the row's wait_paytime by exactly 1, which shows that
        // the countdown changes the row data itself.
        assertEquals(left - 1, rowsOf(rows).first { it.optString("order_sn") == sn }.optLong("wait_paytime"))
        click(rows, sn, R.id.btnTopay)
        val payNow = next<ContractOrderPayAct>()
        // The pay button passes the row's JSON as the orderInfo extra, so the pay screen continues
        // that order.
        assertEquals(sn, JSONObject(payNow.intent.getStringExtra("orderInfo")!!).getString("order_sn"))
        // For an existing order, the coupon line shows -￥0.00 and the full 12.90 price.
        waitFor { text(payNow, R.id.textCouponStatus) == "-￥0.00" && text(payNow, R.id.textPayPrice) == "￥12.90" }

        val tabs = orders.findViewById<RecyclerView>(R.id.rvTab)
        click(tabs, "已关闭")
        waitFor { rowsOf(rows).any { it.optString("order_sn") == "202403021000000002" } }
        assertTrue(rowsOf(rows).all { it.optInt("status") == 4 }) // 已关闭 asks for status "4"
        // On a closed order, the row's cancel button starts a new purchase of the same template by
        // contractId, without orderInfo.
        click(rows, "202403021000000002", R.id.btnCancel)
        val rebuy = next<ContractOrderPayAct>()
        assertEquals("3", rebuy.intent.getStringExtra("contractId"))
        assertEquals(null, rebuy.intent.getStringExtra("orderInfo"))

        click(tabs, "已完成")
        waitFor { rowsOf(rows).any { it.optString("order_sn") == "202403011000000001" } }
        // A completed order's download button opens the file screen with the document's url.
        click(rows, "202403011000000001", R.id.btnDownload)
        val file = next<ContractFileAct>()
        waitFor { text(file, R.id.textFileUrl).endsWith("/files/contract_2.doc") }
        // The file-info button opens the template's details with the order's contract id.
        click(rows, "202403011000000001", R.id.btnFileInfo)
        assertEquals("2", next<ContractInfoAct>().intent.getStringExtra("contractId"))
    }

    @Test
    fun viewMyCouponsWithRulesPopup() {
        TestSupport.login()
        val act = home()
        act.findViewById<RecyclerView>(R.id.tabBar).findViewHolderForAdapterPosition(4)!!.itemView.findViewById<View>(R.id.itemTab).performClick()
        TestSupport.settle()
        act.findViewById<View>(R.id.user7).performClick()
        val coupons = next<CouponActivity>()
        val list = coupons.findViewById<RecyclerView>(R.id.youHuiRecyclerView)
        waitFor { texts(list).contains("未使用") } // the first tab loads on opening
        val tabs = coupons.findViewById<TabLayout>(R.id.youHuiTabLayout)
        // The third tab lists service coupons and the second lists used ones. Going back to the
        // first reloads the unused ones.
        tabs.getTabAt(2)!!.select()
        waitFor { texts(list).contains("服务抵扣券") }
        tabs.getTabAt(1)!!.select()
        waitFor { texts(list).contains("已使用") }
        tabs.getTabAt(0)!!.select()
        waitFor { texts(list).contains("课程优惠券") && texts(list).contains("未使用") }

        coupons.findViewById<View>(R.id.youHuiInfo).performClick()
        val rules = shownDialog<AlertDialog>()
        // The rules dialog's text view is checked word for word.
        assertEquals("使用细则：根据适用类型使用，单次只能使用一张，单张不找零。", rules.findViewById<TextView>(R.id.text2).text.toString())
        rules.findViewById<View>(R.id.tvUnderstand).performClick()
        assertFalse(rules.isShowing)
    }

    @Test
    fun pickCouponForOrder() {
        TestSupport.login()
        val info = openContract("合同纠纷", "个人借款合同")
        info.findViewById<View>(R.id.btnDownloadPrice).performClick()
        shownDialog<ContractInfoDialog>().findViewById<View>(R.id.btnPay).performClick()
        val pay = next<ContractOrderPayAct>()
        waitFor { text(pay, R.id.textCouponStatus) == "不使用优惠券" }
        pay.findViewById<View>(R.id.textCouponStatus).performClick()
        val choose = next<CouponChooseAct>()
        // The chooser is told the order type as an int extra, with 2 for a contract here.
        assertEquals(2, choose.intent.getIntExtra("orderType", 0))
        val list = choose.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { titles(list).contains("新人通用券") }
        TestSupport.settle() // adding the tabs selects the first one, which loads the list again
        // a course coupon is listed as unusable for a contract and cannot be returned
        choose.findViewById<TabLayout>(R.id.xTabLayout).getTabAt(1)!!.select()
        waitFor { titles(list) == listOf("课程优惠券") }
        // Tapping use on an unusable coupon only shows a toast and leaves the chooser open, so no
        // result is set.
        click(list, "课程优惠券", R.id.btnUse)
        assertEquals("优惠券不可用", latestToast())
        assertFalse(choose.isFinishing)
        choose.findViewById<TabLayout>(R.id.xTabLayout).getTabAt(0)!!.select()
        waitFor { titles(list).contains("新人通用券") }
        click(list, "新人通用券", R.id.btnUse)
        shadowOf(pay).receiveResult(choose.intent, shadowOf(choose).resultCode, shadowOf(choose).resultIntent)
        // A 5.0 coupon on this 12.90 template: 12.90 − 5.0 = 7.90.
        assertEquals("-￥5.0", text(pay, R.id.textCouponStatus))
        assertEquals("￥7.90", text(pay, R.id.textPayPrice))
    }

    // ---- rules and branches of the pay screen and the e-mail screen

    @Test
    fun payScreenChecksMethodAndReportsNoCoupon() {
        TestSupport.loginByCode("13800138001") // a seeded user without coupons
        val pay = Robolectric.buildActivity(ContractOrderPayAct::class.java,
            android.content.Intent().putExtra("contractId", "3")).setup().get()
        waitFor { text(pay, R.id.textCouponStatus) == "无可用优惠券" }
        // With no coupons, the count reads 0 and tapping the status line only repeats the toast,
        // starting nothing.
        assertEquals("0", text(pay, R.id.textCouponCount))
        pay.findViewById<View>(R.id.textCouponStatus).performClick()
        assertEquals("无可用优惠券", latestToast())
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        pay.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        pay.findViewById<View>(R.id.btnSubmit).performClick()
        // With the agreement ticked but no method picked, the method check stops the submit.
        assertEquals("请选择支付方式", latestToast())
    }

    @Test
    fun wechatSuccessIsReportedByTheClientOnly() {
        TestSupport.login()
        val pay = Robolectric.buildActivity(ContractOrderPayAct::class.java,
            android.content.Intent().putExtra("contractId", "3")).setup().get()
        waitFor { text(pay, R.id.textPayPrice) == "￥12.90" }
        // Counts this user's pending contract orders with pay_method 2 among the first 50 rows the
        // backend returns.
        fun wechatOrders() = post("api/order/orderList", "type" to "2", "status" to "1", "page" to "1", "limit" to "50")
            .getJSONObject("data").getJSONArray("lists").let { a -> (0 until a.length()).count { a.getJSONObject(it).optInt("pay_method") == 2 } }
        val before = wechatOrders()
        pay.findViewById<View>(R.id.wechatLayout).performClick()
        pay.findViewById<CheckBox>(R.id.checkBox).isChecked = true
        pay.findViewById<View>(R.id.btnSubmit).performClick()
        // The count grows by one once the WeChat order is placed. Only then does the test send its
        // own result.
        waitFor { wechatOrders() == before + 1 }
        TestSupport.settle()
        // WeChat is not installed, so nothing answers; a test's own errCode 0 reaches the success screen
        TestSupport.wechatPaid()
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        // (pay screens of other tests may still listen to WeChat: pick this one's success screen)
        val started = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()
        val success = started.single { it.component!!.className == ContractOrderPaySuccessAct::class.java.name }
        assertEquals("3", success.getStringExtra("contractId"))
        // The success intent is built into its screen to check the text it shows.
        assertEquals("支付成功", text(Robolectric.buildActivity(ContractOrderPaySuccessAct::class.java, success).setup().get(), R.id.textSuccess))
        // the server was never told: the order stays unpaid
        assertFalse(post("api/goods/contractDetails", "contract_id" to "3").getJSONObject("data").getJSONObject("details").getBoolean("is_buy"))
    }

    @Test
    fun emailScreenChecksOrderAndAddress() {
        // Started with an unrelated extra and no orderSn, the submit reports the bad order number
        // before looking at the address.
        val noOrder = Robolectric.buildActivity(ContractFileSendAct::class.java, android.content.Intent().putExtra("x", "")).setup().get()
        noOrder.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("订单编号有误！", latestToast())
        val send = Robolectric.buildActivity(ContractFileSendAct::class.java,
            android.content.Intent().putExtra("orderSn", "202403011000000001")).setup().get()
        // An address of spaces only counts as empty and gets its own message.
        send.findViewById<EditText>(R.id.editEmail).setText("  ")
        send.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("请输入能联系到你的邮箱", latestToast())
    }

    // ---- helpers

    private fun home(): HomeTabAct {
        TestSupport.server
        SPUtils.put(Configs.Keys.isAgreement(), true)
        // Settles after building, so the home data has arrived before a test taps anything.
        return Robolectric.buildActivity(HomeTabAct::class.java).setup().get().also { TestSupport.settle() }
    }

    /** Home 合同范本 → a category chip → the template's row. */
    private fun openContract(category: String, title: String): ContractInfoAct {
        home().findViewById<View>(R.id.contractLayout).performClick()
        val list = next<ContractListNewAct>()
        val chips = list.findViewById<RecyclerView>(R.id.courseTypeRecyclerView)
        val rows = list.findViewById<RecyclerView>(R.id.rvCourseView)
        // the first category's list must be in before another is picked (answers may cross)
        waitFor { titles(chips).contains(category) && (rowsOf(rows).isNotEmpty() || list.findViewById<View>(R.id.base_empty_layout).isShown) }
        click(chips, category)
        waitFor { titles(rows).contains(title) }
        click(rows, title)
        val info = next<ContractInfoAct>()
        // contentLayout becomes visible once the details have loaded, so the title check below
        // reads loaded data.
        waitFor { info.findViewById<View>(R.id.contentLayout).visibility == View.VISIBLE }
        assertEquals(title, text(info, R.id.textTitle))
        return info
    }

    /**
     * Runs main-looper tasks that fall due within the given time, such as countdowns and delayed
     * closes.
     */
    private fun tick(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun text(act: android.app.Activity, id: Int) = act.findViewById<TextView>(id).text.toString()

    /**
     * Assumes the list's adapter is a BGARecyclerViewAdapter of JSONObject. Any other adapter
     * throws ClassCastException here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun rowsOf(rv: RecyclerView) = (rv.adapter as BGARecyclerViewAdapter<JSONObject>).data

    /**
     * Takes title, then tabTitle when title is absent, and an empty string when both are missing.
     * Chip, coupon and template rows can therefore share one helper.
     */
    private fun titles(rv: RecyclerView) = rowsOf(rv).map { it.optString("title", it.optString("tabTitle")) }

    private fun texts(rv: RecyclerView): List<String> {
        lay(rv)
        return TestSupport.texts(rv)
    }

    /**
     * A fixed 720 by 4000 pixel layout makes the list create view holders for its rows.
     */
    private fun lay(rv: RecyclerView) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 720, 4000)
    }

    /** Clicks [id] in the row whose title, tab title or order number is [key]. */
    private fun click(rv: RecyclerView, key: String, id: Int = R.id.itemLayout) {
        // Row lookup goes by data, not by views. If no row matches, pos is −1, no holder is found
        // and the !! throws.
        val pos = rowsOf(rv).indexOfFirst { key == it.optString("title", it.optString("tabTitle")) || key == it.optString("order_sn") }
        lay(rv)
        // The list is laid out before the lookup, since holders exist only for laid-out rows.
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(id).performClick()
    }

    /** The backend replacement, asked directly with the app's token (server state a test sets up or checks). */
    private fun post(path: String, vararg params: Pair<String, String>): JSONObject {
        // Each pair becomes one form field, in the order given.
        val body = FormBody.Builder().apply { params.forEach { add(it.first, it.second) } }.build()
        // The base url comes from the richcatcloud.api system property with the path appended as
        // is. The token header is the value the app stored at login.
        val request = Request.Builder().url(System.getProperty("richcatcloud.api")!! + path)
            .header("token", SPUtils.getString("token")).post(body).build()
        // The call runs synchronously. use closes the response, and the body must be a JSON
        // object.
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body()!!.string()) }
    }
}
