/*
 * Drives the app's consultation, chat, paid-question, phone-consult and VIP flows under
 * Robolectric. Each flow starts from HomeTabAct built by home(), moves through tabs, forms and pay
 * screens, and follows each started activity with next or waitNext. Lists that fill from requests
 * are awaited with waitFor, and their rows are then read back as JSONObject items through item and
 * row. Timers are driven by idling the main looper, while awaitRoom and the phone test also let
 * real time pass so background work can answer. Every paid flow ends with the WeChat response that
 * wechatPays hands over through TestSupport.
 */
package com.wt.richcatcloud

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.bingoogolapple.baseadapter.BGARecyclerViewAdapter
import com.hyphenate.chat.EMClient
import com.hyphenate.chat.EMTextMessageBody
import com.hyphenate.easeui.modules.chat.EaseChatLayout
import com.wt.richcatcloud.TestSupport.latestToast
import com.wt.richcatcloud.TestSupport.login
import com.wt.richcatcloud.TestSupport.loginByCode
import com.wt.richcatcloud.TestSupport.next
import com.wt.richcatcloud.TestSupport.settle
import com.wt.richcatcloud.TestSupport.shownDialog
import com.wt.richcatcloud.TestSupport.texts
import com.wt.richcatcloud.TestSupport.waitFor
import com.wt.richcatcloud.ui.chat.ChatAct
import com.wt.richcatcloud.ui.chat.fragment.ChatFragment
import com.wt.richcatcloud.ui.consult.activity.ConsultLawAct
import com.wt.richcatcloud.ui.consult.activity.ConsultMobileOrderPayAct
import com.wt.richcatcloud.ui.consult.activity.ConsultMoblieOrderPaySuccessAct
import com.wt.richcatcloud.ui.consult.activity.ConsultRewardAct
import com.wt.richcatcloud.ui.consult.activity.ConsultRewardOrderPayAct
import com.wt.richcatcloud.ui.consult.activity.ConsultRewardOrderPaySuccessAct
import com.wt.richcatcloud.ui.home.activity.CourseDetailsAct
import com.wt.richcatcloud.ui.member.activity.MyAskOneActivity
import com.wt.richcatcloud.ui.member.activity.MyXuanMoneyActivity
import com.wt.richcatcloud.ui.member.activity.RewardDetailsAct
import com.wt.richcatcloud.ui.member.activity.XuanMoneyActivity
import com.wt.richcatcloud.ui.tab.HomeTabAct
import com.wt.richcatcloud.ui.vip.activity.SellRecordActivity
import com.wt.richcatcloud.ui.vip.activity.VipPayAct
import com.wt.richcatcloud.ui.vip.activity.VipPaySuccessAct
import com.wt.richcatcloud.utils.dialog.AgreementDialog
import com.wt.richcatcloud.utils.dialog.ListTwoStageDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Jobs 14-19, 29 and 39: consultation and chat, paid questions, phone consults and VIP. */
@RunWith(RobolectricTestRunner::class)
class ConsultJobsTest {
    /**
     * A getter, so each use reads the current Robolectric application; shadowOf on it exposes the
     * started-activity queue and granted permissions.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    // ---- one test per job

    @Test
    fun freeConsultationWaitsForALawyerThenChats() {
        val home = home()
        // the home consult button of a lawyer never consulted opens the form with no category
        val lawyers = home.tab(0).findViewById<RecyclerView>(R.id.rvLawyer)
        // The lawyer rows come from a request, so the test waits before indexing them; first
        // throws, failing the test, if no row has chat_id 0.
        waitFor { lawyers.adapter!!.itemCount > 0 }
        // optInt yields 0 when chat_id is absent, so a lawyer row with no chat_id also counts as
        // never consulted.
        val fresh = (0 until lawyers.adapter!!.itemCount).first { lawyers.item(it).optInt("chat_id") == 0 }
        lawyers.row(fresh).findViewById<View>(R.id.textConsult).performClick()
        val blank: ConsultLawAct = next()
        // With no category chosen, submit must stop at the category toast.
        blank.click(R.id.btnSubmit)
        assertEquals("请选择问题分类", latestToast())

        // the consult tab's card preselects its category
        val cards = home.tab(3).findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { cards.adapter!!.itemCount > 0 }
        // The card with one_type 3 is the one expected to preselect the category that the next
        // waitFor checks in the form title.
        cards.row((0 until cards.adapter!!.itemCount).first { cards.item(it).optInt("one_type") == 3 })
            .findViewById<View>(R.id.itemLayout).performClick()
        val form: ConsultLawAct = next()
        waitFor { form.text(R.id.textBrandTitle) == "合同纠纷" }
        // the picker opens on it with 不限领域 first: "30" is sent, the parent with any sub-field
        form.click(R.id.textBrandTitle)
        // Confirming without touching the picker keeps its opening selection, which the comment
        // above says is the first entry.
        shownDialog<ListTwoStageDialog>().findViewById<View>(R.id.btnConfirm).performClick()
        form.click(R.id.btnSubmit)
        // The category is now set, so the missing question text is the next field rejected.
        assertEquals("请输入您要咨询的法律问题", latestToast())
        form.findViewById<EditText>(R.id.editRemark).setText("朋友借款到期不还怎么办？")
        form.click(R.id.btnSubmit)

        // no lawyer yet: the wait screen shows the question, then polling opens the chat
        val chat: ChatAct = waitNext()
        waitFor { chat.findViewById<View>(R.id.parentLayout).visibility == View.VISIBLE }
        assertEquals("朋友借款到期不还怎么办？", chat.text(R.id.textSendMsg))
        assertTrue(chat.text(R.id.textLawerCount).contains("位在线法务老师"))
        val room = chat.awaitRoom()
        // find returns the first EditText in a depth-first walk of the chat layout, taken as the
        // message input; the first Button found is clicked as send.
        val input = room.chatLayout().find<EditText>()
        input.setText("对方一直拖着")
        room.chatLayout().find<Button>().performClick()
        // The conversationId argument names the Hyphenate conversation; its local messages must
        // end with the text just sent, and the list adapter must show as many rows as there are
        // stored messages.
        val group = room.requireArguments().getString("conversationId")!!
        val sent = EMClient.getInstance().chatManager().getConversation(group).allMessages
        assertEquals("对方一直拖着", (sent.last().body as EMTextMessageBody).message)
        assertEquals(sent.size, room.chatLayout().chatMessageListLayout.messageAdapter.itemCount)

        // the consultation time counts down and ends in the end layout
        assertTrue(chat.visible(R.id.durationLayout) && chat.text(R.id.textDuration).matches(Regex("00:[0-2]\\d:\\d\\d")))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31))
        assertTrue(chat.visible(R.id.endLayout) && !chat.visible(R.id.durationLayout))
    }

    @Test
    fun reopenMyConsultationChat() {
        home().tab(4).findViewById<View>(R.id.user4).performClick()
        val mine: MyAskOneActivity = next()
        val list = mine.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { list.adapter!!.itemCount > 0 }
        // Row id 1 is the seeded consultation, expected to name the lawyer checked on the next
        // line.
        val seeded = (0 until list.adapter!!.itemCount).first { list.item(it).optString("id") == "1" }
        assertTrue(texts(list.row(seeded)).contains("陈志强律师"))
        list.row(seeded).performClick()
        // its time is over (time_limit 0): the duration bar shows, the chat still opens, then the end layout
        val chat: ChatAct = next()
        chat.awaitRoom()
        assertTrue(chat.visible(R.id.durationLayout))
        // One second of looper time suffices because the seeded row's time limit is 0, so the
        // countdown is already at zero when it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(chat.visible(R.id.endLayout) && !chat.visible(R.id.durationLayout))
    }

    @Test
    fun chatWithOnlineCustomerService() {
        home().tab(4).findViewById<View>(R.id.user8).performClick()
        val chat: ChatAct = waitNext()
        assertEquals("在线客服", chat.text(R.id.textTitle))
        chat.awaitRoom()
        // Ten seconds of looper time would run a countdown if there were one; the customer-service
        // chat must show neither the duration bar nor the end layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(!chat.visible(R.id.durationLayout) && !chat.visible(R.id.endLayout))
    }

    @Test
    fun askAPaidQuestion() {
        home().tab(0).findViewById<View>(R.id.rewardConsultLayout).performClick()
        val ask: ConsultRewardAct = next()
        val prices = ask.findViewById<RecyclerView>(R.id.recyclerView)
        // Exactly three price options are expected; settle lets pending work finish before the
        // category picker is opened.
        waitFor { prices.adapter!!.itemCount == 3 }
        settle()
        ask.click(R.id.textBrandTitle)
        shownDialog<ListTwoStageDialog>().findViewById<View>(R.id.btnConfirm).performClick()
        // The nanoTime suffix makes the question unique, so the final lookup matches this run's
        // row and not one left by an earlier run.
        val question = "悬赏：租房押金不退怎么办" + System.nanoTime()
        ask.findViewById<EditText>(R.id.editRemark).setText(question)
        ask.click(R.id.btnSubmit)
        assertEquals("请选择打赏金额", latestToast())
        // The second price row is chosen; the pay screen must then show 19.90.
        prices.row(1).findViewById<View>(R.id.itemLayout).performClick()
        ask.click(R.id.btnSubmit)

        val pay: ConsultRewardOrderPayAct = waitNext()
        waitFor { pay.text(R.id.textPayPrice) == "￥19.90" }
        payUnpaidThenByWechat(pay)
        val done: ConsultRewardOrderPaySuccessAct = next()
        assertTrue(texts(done.window.decorView).contains("悬赏成功"))
        done.click(R.id.btnGray)
        val asked: MyXuanMoneyActivity = next()
        val rows = asked.findViewById<RecyclerView>(R.id.baseRecyclerView)
        // Checked with any rather than by position, since the list may also hold older questions.
        waitFor { (0 until rows.adapter!!.itemCount).any { rows.item(it).optString("content") == question } }
    }

    @Test
    fun answersToMyRewardQuestions() {
        home().tab(4).findViewById<View>(R.id.user5).performClick()
        val mine: MyXuanMoneyActivity = next()
        val rows = mine.findViewById<RecyclerView>(R.id.baseRecyclerView)
        // At least two rows are needed because questions 3 and 4 are both opened below.
        waitFor { rows.adapter!!.itemCount >= 2 }
        val answered = (0 until rows.adapter!!.itemCount).first { rows.item(it).optString("id") == "3" }
        rows.row(answered).performClick()
        val details: RewardDetailsAct = next()
        waitFor { details.text(R.id.lawyerName) == "陈志强律师" }
        assertTrue(details.text(R.id.lawyerReplyInfo).startsWith("微信转账记录"))
        // question 4 has no answer yet: the empty picture shows instead of a lawyer
        rows.row((0 until rows.adapter!!.itemCount).first { rows.item(it).optString("id") == "4" }).performClick()
        val open: RewardDetailsAct = next()
        waitFor { open.text(R.id.mtvTypeTitle).isNotEmpty() }
        assertTrue(open.visible(R.id.empty_img_view))

        // XuanMoneyActivity (nothing opens it) works when started
        val older = start(XuanMoneyActivity::class.java, Bundle().apply { putString("xuanId", "3") })
        waitFor { older.text(R.id.tvXuanName) == "陈志强律师" }
        assertTrue(older.text(R.id.tvQuestionName).startsWith("朋友借了我五万元"))
    }

    @Test
    fun buyAPhoneConsultationThenCall() {
        loginByCode("13800138021")
        // loggedIn = true makes home skip its default login, so the account just logged in by code
        // is the one used.
        home(loggedIn = true).tab(0).findViewById<View>(R.id.mobileConsultLayout).performClick()
        val pay: ConsultMobileOrderPayAct = waitNext()
        waitFor { pay.text(R.id.textPayPrice) == "￥39.00" }
        pay.click(R.id.btnPay)
        // The name is the first field checked when the order form is empty.
        assertEquals("请输入您的姓名！", latestToast())
        pay.findViewById<EditText>(R.id.editName).setText("张小猫")
        pay.findViewById<EditText>(R.id.editMobile).setText("13800138000")
        pay.findViewById<EditText>(R.id.editDesc).setText("劳动合同到期不续签有补偿吗")
        pay.findViewById<CompoundButton>(R.id.checkBox).isChecked = true
        pay.click(R.id.wechatLayout)
        pay.click(R.id.btnPay)
        settle()
        wechatPays()
        val done: ConsultMoblieOrderPaySuccessAct = next()
        done.click(R.id.btnTheme)
        // Calling before any adviser is assigned only shows the wait toast.
        waitFor { latestToast() == "正在分配客服，请稍后再拨..." }
        // the provider's notice: the order is paid, an adviser is assigned a few seconds later, then the call dials
        TestSupport.providerNotice()
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Real time, not looper time, so the assignment that follows the provider notice a few
        // seconds later has happened before the second call.
        Thread.sleep(3000)
        done.click(R.id.btnTheme)
        // peek leaves the dial intent queued, so the following nextStartedActivity still reads it
        // and checks its number.
        waitFor { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_DIAL }
        assertEquals("tel:4008001234", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun askACourseLecturer() {
        home()
        // Course 3 is expected to carry no usable lecturer, so consulting is refused with a toast;
        // course 2's lecturer is expected by name.
        val none = start(CourseDetailsAct::class.java, Bundle().apply { putString("courseId", "3") })
        waitFor { none.visible(R.id.parentLayout) }
        none.click(R.id.btnConsult)
        assertEquals("律师信息有误！", latestToast())
        val course = start(CourseDetailsAct::class.java, Bundle().apply { putString("courseId", "2") })
        waitFor { course.text(R.id.textUserName) == "李静律师" }
        course.click(R.id.btnConsult)
        // the lecturer has no consultation with me yet, so a new one starts
        next<ConsultLawAct>()
    }

    @Test
    fun buyVip() {
        loginByCode("13800138020")
        val home = home(loggedIn = true)
        val vip = home.tab(2)
        waitFor { vip.findViewById<TextView>(R.id.textPrice).text.toString() == "199.00" }
        assertEquals("普通用户", vip.findViewById<TextView>(R.id.textDuration).text.toString())
        assertEquals("购买律友包", vip.findViewById<TextView>(R.id.btnBuy).text.toString())
        vip.findViewById<View>(R.id.openVip).performClick()
        val pay: VipPayAct = next()
        waitFor { pay.text(R.id.textTitle) == "律友包·年卡" }
        payUnpaidThenByWechat(pay)
        TestSupport.providerNotice()
        val done: VipPaySuccessAct = next()
        done.click(R.id.btnTheme)
        settle()
        // back on the VIP tab: a VIP until the year's end date, and the badge on the member tab
        assertTrue(home.supportFragmentManager.fragments.single { it.isVisible }.requireView() === vip)
        waitFor { vip.findViewById<TextView>(R.id.textDuration).text.endsWith("到期") }
        assertEquals("立即续费", vip.findViewById<TextView>(R.id.btnBuy).text.toString())
        val member = home.tab(4)
        waitFor { member.findViewById<View>(R.id.userVipState).visibility == View.VISIBLE }
        assertTrue(member.findViewById<View>(R.id.userToUpVipLinear).visibility != View.VISIBLE)
    }

    // ---- rules and branches

    @Test
    fun homeConsultButtonsFollowTheChatId() {
        val home = home()
        val lawyers = home.tab(0).findViewById<RecyclerView>(R.id.rvLawyer)
        val comments = home.findViewById<RecyclerView>(R.id.rvComment)
        waitFor { lawyers.adapter!!.itemCount > 0 && comments.adapter!!.itemCount > 0 }
        // lawyer 3 has my seeded consultation: its chat reopens; a review of another lawyer starts a new one
        val known = (0 until lawyers.adapter!!.itemCount).first { lawyers.item(it).optString("id") == "3" }
        lawyers.row(known).findViewById<View>(R.id.textConsult).performClick()
        // nextStartedActivity removes the intent from the queue, so the intent read after the
        // second click belongs to that click.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ChatAct::class.java.name, intent.component!!.className)
        assertEquals(lawyers.item(known).optString("chat_id"), intent.getStringExtra("consultId"))
        val fresh = (0 until comments.adapter!!.itemCount).first { comments.item(it).optInt("chat_id") == 0 }
        comments.row(fresh).findViewById<View>(R.id.textConsult).performClick()
        assertEquals(ConsultLawAct::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPaidPhoneOrderBlocksASecondOne() {
        loginByCode("13800138001")
        val home = home(loggedIn = true)
        // a paid, assigned phone order blocks a second one
        home.tab(0).findViewById<View>(R.id.mobileConsultLayout).performClick()
        waitFor { latestToast() == "您有一个电话咨询订单还未处理" }
        // A null next activity proves the blocked order started no screen.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun sellRecordsOpenWhenStarted() {
        val act = Robolectric.buildActivity(SellRecordActivity::class.java).setup().get()
        assertTrue(texts(act.window.decorView).contains("销售记录"))
    }

    // ---- helpers

    private fun home(loggedIn: Boolean = false): HomeTabAct {
        // Logs in by default; callers that already logged in by code pass loggedIn = true.
        if (!loggedIn) login()
        val act = Robolectric.buildActivity(HomeTabAct::class.java).setup().get()
        settle()
        // The agreement dialog is expected on every fresh home start and must be accepted before
        // the tabs are used.
        shownDialog<AgreementDialog>().findViewById<View>(R.id.btnAgrree).performClick()
        return act
    }

    /** No method chosen, then Alipay (ends unpaid), then WeChat answered by the test itself. */
    private fun payUnpaidThenByWechat(pay: Activity) {
        // Pressing pay with no method chosen must give the method toast before any order is paid.
        pay.click(R.id.btnPay)
        assertEquals("请选择支付方式", latestToast())
        pay.findViewById<CompoundButton>(R.id.checkBox).isChecked = true
        // The Alipay attempt is expected to end in the failure toast, leaving the order unpaid for
        // the WeChat attempt.
        pay.click(R.id.alipayLayout)
        pay.click(R.id.btnPay)
        waitFor { latestToast() == "支付失败" }
        // WeChat is not installed: only a pay response handed over by the test reaches the success page
        pay.click(R.id.wechatLayout)
        pay.click(R.id.btnPay)
        settle()
        wechatPays()
    }

    private fun wechatPays() {
        TestSupport.wechatPaid()
        settle()
    }

    private fun HomeTabAct.tab(index: Int): View {
        // The tab bar's row at index must already be laid out, or the !! throws; clicking its item
        // switches the fragment shown.
        findViewById<RecyclerView>(R.id.tabBar).findViewHolderForAdapterPosition(index)!!.itemView
            .findViewById<View>(R.id.itemTab).performClick()
        settle()
        // single throws unless exactly one fragment is visible, so the returned view is always the
        // tab just opened.
        return supportFragmentManager.fragments.single { it.isVisible }.requireView()
    }

    /**
     * A null extras leaves the intent without extras; setup runs the activity through create,
     * start and resume.
     */
    private fun <T : Activity> start(type: Class<T>, extras: Bundle?): T =
        Robolectric.buildActivity(type, Intent(app, type).apply { extras?.let { putExtras(it) } }).setup().get()

    /** The activity the app starts once its request has answered. */
    private fun <T : Activity> waitNext(): T {
        // peek leaves the started intent queued, so next can still take it.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        return next()
    }

    /** Ticks the wait screen's timer (it polls every 5 s) until the chat room replaces it. */
    private fun ChatAct.awaitRoom(): ChatFragment {
        // A 20-second real-time deadline; each pass advances the looper one second, which ticks
        // the 5-second poll, and sleeps 100 ms of real time so request callbacks can arrive.
        val end = System.currentTimeMillis() + 20000
        while (supportFragmentManager.findFragmentById(R.id.container) !is ChatFragment) {
            // check throws IllegalStateException with this message once the deadline passes.
            check(System.currentTimeMillis() < end) { "the chat did not open" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(100)
        }
        return supportFragmentManager.findFragmentById(R.id.container) as ChatFragment
    }

    /**
     * The fragment's root view is cast to EaseChatLayout, and the cast throws if the root is
     * anything else.
     */
    private fun ChatFragment.chatLayout() = requireView() as EaseChatLayout

    private fun RecyclerView.row(position: Int): View {
        // Exact 720-pixel width with unspecified height lets the list grow to its content, so the
        // requested row is laid out; otherwise findViewHolderForAdapterPosition returns null and
        // the !! throws.
        measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        layout(0, 0, 720, measuredHeight)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Suppress("UNCHECKED_CAST")
    private fun RecyclerView.item(position: Int) = (adapter as BGARecyclerViewAdapter<JSONObject>).getItem(position)

    private inline fun <reified T : View> View.find(): T = all(this).filterIsInstance<T>().first()

    /**
     * Lists the view first, then each child's subtree in child order, giving find its depth-first
     * order.
     */
    private fun all(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
}
