/*
 * Robolectric tests drive the real privacy-agreement, agreement-reading, login and session-expiry
 * screens against the backend reached through TestSupport.server. They check what lands in
 * SPUtils, in the OkGo common "token" header and in Robolectric's queue of started activities.
 * Every test starts from HomeTabAct through home(), then moves by clicking views and by finding
 * the dialog it needs among ShadowDialog's shown dialogs. The OkGo singleton's headers outlive a
 * single test, so helpers blank the token header before a test relies on being logged out. post()
 * calls the backend over OkHttp without the app, so a test can confirm what the server itself
 * recorded.
 */
package com.wt.richcatcloud

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cmic.gen.sdk.view.GenCheckBoxListener
import com.hyphenate.easeui.manager.EaseMessageTypeSetManager
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.HttpHeaders
import com.valtavia.library.utils.SPUtils
import com.wt.richcatcloud.TestSupport.latestToast
import com.wt.richcatcloud.TestSupport.next
import com.wt.richcatcloud.TestSupport.settle
import com.wt.richcatcloud.TestSupport.texts
import com.wt.richcatcloud.TestSupport.waitFor
import com.wt.richcatcloud.config.Configs
import com.wt.richcatcloud.ui.login.LoginCodeAct
import com.wt.richcatcloud.ui.login.LoginPhoneAct
import com.wt.richcatcloud.ui.login.LoginPwdAct
import com.wt.richcatcloud.ui.login.LoginWeChatBindMoblieAct
import com.wt.richcatcloud.ui.member.activity.UserSettingAct
import com.wt.richcatcloud.ui.member.activity.WebViewAct
import com.wt.richcatcloud.ui.tab.HomeTabAct
import com.wt.richcatcloud.ui.vip.activity.VipPayAct
import com.wt.richcatcloud.utils.chat.delegate.EaseContractAdapterDelegate
import com.wt.richcatcloud.utils.dialog.AgreementDialog
import com.wt.richcatcloud.utils.dialog.TipsDialog
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The privacy agreement, reading agreements, the login screens and session expiry. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginJobsTest {
    /**
     * A getter, so each access asks RuntimeEnvironment for the application of the test that is
     * running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    // ---- helpers
    private fun token() = SPUtils.getString(Configs.Keys.getTOKEN())
    /**
     * Writes the "token" entry of the OkGo singleton's common headers; header("") is how tests
     * blank a token that an earlier test left behind.
     */
    private fun header(value: String) = OkGo.getInstance().addCommonHeaders(HttpHeaders("token", value))
    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    /**
     * Sets the state directly rather than clicking, so the box ends up checked whatever state it
     * started in.
     */
    private fun tick(a: Activity) { a.findViewById<CompoundButton>(R.id.checkBox).isChecked = true }
    /**
     * Dialogs shown on earlier screens stay in ShadowDialog's list, so this keeps only those still
     * showing whose texts contain the wanted text and takes the newest; last() throws when none
     * match, which fails the test.
     */
    private fun tipsDialog(text: String) =
        ShadowDialog.getShownDialogs().filterIsInstance<TipsDialog>().last { it.isShowing && text in texts(it.window!!.decorView) }

    /** Taps the [index]-th link span of a text view. */
    private fun tapLink(view: TextView, index: Int) {
        // The cast throws if the view holds plain text with no spans.
        val text = view.text as Spanned
        // Sorting by start makes the index count links in reading order; the filter then drops any
        // span that starts at offset 0, so such a span is never counted.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
            .filter { text.getSpanStart(it) > 0 }
        // The span's onClick is called directly; an index past the remaining links throws
        // IndexOutOfBoundsException.
        links[index].onClick(view)
    }

    private fun home(agreed: Boolean = true): HomeTabAct {
        // The value is discarded; the property is read so that whatever its getter prepares is in
        // place before the activity makes its first request.
        TestSupport.server
        // When agreed is false nothing is written, so the screen sees whatever an earlier step
        // stored, as the refuse-then-relaunch test needs.
        if (agreed) SPUtils.put(Configs.Keys.isAgreement(), true)
        return Robolectric.buildActivity(HomeTabAct::class.java).setup().get()
    }

    private fun tab(act: HomeTabAct, index: Int) {
        // index is the bottom bar's adapter position; findViewHolderForAdapterPosition gives null
        // for a row that is not bound, and the !! then fails the test.
        act.findViewById<RecyclerView>(R.id.tabBar).findViewHolderForAdapterPosition(index)!!
            .itemView.findViewById<View>(R.id.itemTab).performClick()
        // Lets the work queued by the tab switch run before the caller inspects the tab.
        settle()
    }

    /** Logged out: 我的 → 登录 → the one-click screen, whose carrier pre-check fails and asks to switch. */
    private fun openLoginPhone(): LoginPhoneAct {
        header("") // the OkGo header is static: drop a token an earlier test left
        val act = home()
        // Position 4 is the 我的 tab, whose button_login starts the one-click screen.
        tab(act, 4)
        // Granted before the click, so the login path runs with the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        click(act, R.id.button_login)
        // settle() runs the screen's queued work, which is what puts up the failed pre-check
        // dialog that callers look for.
        return next<LoginPhoneAct>().also { settle() }
    }

    private fun openLoginCode(): LoginCodeAct {
        val phone = openLoginPhone()
        // 立即更换 must finish the one-click screen and start the SMS screen; next() infers
        // LoginCodeAct from the return type.
        tipsDialog("运营商预取号失败，请更换验证方式").findViewById<View>(R.id.btnConfirm).performClick()
        assertTrue(phone.isFinishing)
        return next()
    }

    private fun sendCode(a: Activity, mobile: String, event: String): String {
        type(a, R.id.editMobile, mobile)
        click(a, R.id.textSendCode)
        // Both conditions are needed: the server has recorded a code for this mobile and event,
        // and the app has toasted its success.
        waitFor { TestSupport.server.smsCode(mobile, event) != null && latestToast() == "发送成功" }
        return TestSupport.server.smsCode(mobile, event)
    }

    /** Asks the backend replacement directly, as a check "on the server". */
    private fun post(path: String, vararg form: Pair<String, String>, token: String = ""): JSONObject {
        val body = FormBody.Builder().apply { form.forEach { add(it.first, it.second) } }.build()
        val url = System.getProperty("richcatcloud.api")!!.trimEnd('/') + path
        // The token header is sent even when empty, which is the default for calls made as a
        // logged-out user.
        val req = Request.Builder().url(url).header("token", token).post(body).build()
        // use() closes the response; a body that is not JSON makes JSONObject throw and fails the
        // test.
        return OkHttpClient().newCall(req).execute().use { JSONObject(it.body()!!.string()) }
    }

    // ---- one test per job

    @Test
    fun refuseClosesTheAppThenAgreeIsRemembered() {
        val first = home(agreed = false)
        // With the flag not forced, the first launch must show the agreement dialog.
        val dialog = TestSupport.shownDialog<AgreementDialog>()
        dialog.onBackPressed()
        assertTrue(dialog.isShowing) // the back key cannot dismiss it
        dialog.findViewById<View>(R.id.btnRefuse).performClick()
        // Refusing finishes the home activity itself.
        assertTrue(first.isFinishing)
        // Read with a default of true, so this passes only if refusing actually stored false.
        assertFalse(SPUtils.get(Configs.Keys.isAgreement(), true) as Boolean)

        // next launch asks again; agreeing starts the chat replacement and is remembered
        home(agreed = false)
        val again = TestSupport.shownDialog<AgreementDialog>()
        // A fresh launch shows a new dialog instance rather than the old one.
        assertTrue(again !== dialog && again.isShowing)
        again.findViewById<View>(R.id.btnAgrree).performClick()
        assertFalse(again.isShowing)
        // Read with a default of false, so this passes only if agreeing actually stored true.
        assertTrue(SPUtils.get(Configs.Keys.isAgreement(), false) as Boolean)
        // Agreeing must also have registered the contract message delegate with
        // EaseMessageTypeSetManager.
        assertTrue(EaseContractAdapterDelegate::class.java in EaseMessageTypeSetManager.getInstance().messageTypes)
        // ShadowDialog's list only grows, so an unchanged count after a third launch shows the
        // agreement dialog was not shown again.
        val asked = ShadowDialog.getShownDialogs().filterIsInstance<AgreementDialog>().size
        home(agreed = false)
        assertEquals(asked, ShadowDialog.getShownDialogs().filterIsInstance<AgreementDialog>().size)
    }

    @Test
    fun readTheAgreementsFromTheDialogAndAPayScreen() {
        val act = home(agreed = false)
        val tips = TestSupport.shownDialog<AgreementDialog>().findViewById<TextView>(R.id.textTips)
        // Each pair is (link text shown on the page, heading in the loaded HTML); index 0 taps the
        // first link and expects "用户协议" on the page and "<h3>用户服务协议</h3>" in the data.
        for ((index, title) in listOf("用户协议" to "用户服务协议", "隐私政策" to "隐私政策").withIndex()) {
            tapLink(tips, index)
            val page = next<WebViewAct>()
            // The HTML arrives through loadDataWithBaseURL after a request, so the test waits
            // until the shadow records a call.
            waitFor { shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL != null }
            assertTrue(title.first in texts(page.window.decorView))
            assertTrue(shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data.contains("<h3>${title.second}</h3>"))
        }
        // from a pay screen (会员中心 → 开通): 《用户须知函》
        TestSupport.shownDialog<AgreementDialog>().findViewById<View>(R.id.btnAgrree).performClick()
        // Position 2 is the 会员中心 tab.
        tab(act, 2)
        // openVip does nothing until the VIP list has answered
        waitFor { act.findViewById<View>(R.id.openVip).performClick(); shadowOf(app).peekNextStartedActivity() != null }
        val pay = next<VipPayAct>()
        // The first link of the pay screen's agreement text is 《用户须知函》.
        tapLink(pay.findViewById(R.id.textAgreement), 0)
        val notice = next<WebViewAct>()
        waitFor { shadowOf(notice.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL != null }
        assertTrue("用户须知函" in texts(notice.window.decorView))
        assertTrue(shadowOf(notice.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data.contains("<h3>用户须知函</h3>"))
    }

    @Test
    fun oneClickLoginFallsBackToTheSmsScreen() {
        val phone = openLoginPhone()
        val dialog = tipsDialog("运营商预取号失败，请更换验证方式")
        // Saved while the pre-check dialog is still up.
        TestSupport.screenshot(phone, "login-one-click-failed")
        // the carrier page never opens here; its unticked-box callback is the app's own listener
        val listener = (1..9).mapNotNull { runCatching { Class.forName("${LoginPhoneAct::class.java.name}\$initAuthActivityConfigs\$builder\$$it") }.getOrNull() }
            .single { GenCheckBoxListener::class.java.isAssignableFrom(it) }
            .getDeclaredConstructor(LoginPhoneAct::class.java).apply { isAccessible = true }.newInstance(phone) as GenCheckBoxListener
        // The listener is built from the classes LoginPhoneAct nests for initAuthActivityConfigs,
        // tried as 1 to 9; single() throws unless exactly one implements GenCheckBoxListener, and
        // it is built with the activity as its only argument; onLoginClick with null must toast
        // the agree-first message.
        listener.onLoginClick(phone, null)
        assertEquals("请先阅读并同意用户服务协议和隐私政策", latestToast())

        dialog.findViewById<View>(R.id.btnConfirm).performClick() // 立即更换
        assertTrue(phone.isFinishing)
        // The only queued start must be the SMS screen.
        assertTrue(next<Activity>() is LoginCodeAct)
    }

    @Test
    fun smsCodeLoginStoresTheSessionAndLaterCallsCarryIt() {
        val act = openLoginCode()
        tick(act)
        // Ten digits fail the local format check before any request is sent.
        type(act, R.id.editMobile, "1371234000")
        click(act, R.id.textSendCode)
        assertEquals("手机号码有误", latestToast())
        val mobile = "13712340008"
        val code = sendCode(act, mobile, "mobilelogin")
        // After sending, the button shows a countdown, so its text contains "00:".
        assertTrue(act.findViewById<TextView>(R.id.textSendCode).text.contains("00:"))
        click(act, R.id.btnLogin)
        assertEquals("请输入验证码", latestToast())
        type(act, R.id.editCode, code)
        click(act, R.id.btnLogin)
        // A stored token marks the end of the login request.
        waitFor { token().isNotEmpty() }

        val user = JSONObject(SPUtils.getString(Configs.Keys.getUSER_INFO()))
        assertEquals(mobile, user.getString("mobile"))
        // The stored user JSON and the separately stored UID must agree on the id.
        assertEquals(user.getString("id"), SPUtils.getString(Configs.Keys.getUID()))
        // The same token is put in the OkGo common headers, so later app requests carry it.
        assertEquals(token(), OkGo.getInstance().commonHeaders["token"])
        val home = next<HomeTabAct>()
        tab(home, 4)
        // The 我的 tab shows the new account's name once its user info loads.
        waitFor { "用户0008" in texts(home.findViewById(R.id.user_name)) }
    }

    @Test
    fun passwordLogin() {
        val code = openLoginCode()
        click(code, R.id.pwdLayout)
        val act = next<LoginPwdAct>()
        type(act, R.id.editAccount, "13800138000")
        click(act, R.id.btnLogin)
        assertEquals("请阅读并同意《用户协议》与《隐私政策》", latestToast()) // the unticked box is reported first
        tick(act)
        click(act, R.id.btnLogin)
        assertEquals("请输入登录密码", latestToast())
        type(act, R.id.editPwd, "123456")
        click(act, R.id.btnLogin)
        waitFor { token().isNotEmpty() }
        assertEquals("张小猫", JSONObject(SPUtils.getString(Configs.Keys.getUSER_INFO())).getString("nickname"))
        // The server's own userInfo endpoint accepts the stored token with code 1.
        assertEquals(1, post("/api/user/userInfo", token = token()).optInt("code")) // the server knows the session
        assertTrue(next<Activity>() is HomeTabAct)
    }

    @Test
    fun wechatLoginNeedsWechatAndTheBindScreenBindsAPhone() {
        val code = openLoginCode()
        tick(code)
        click(code, R.id.wxLayout)
        // Robolectric's package manager holds no WeChat app, so the tap only toasts.
        assertEquals("请下载并安装微信APP", latestToast())

        // the WeChat answer (openid) is kept; wxLogin answered 404, so the login screen opens the bind screen
        val openid = "wx-openid-bind"
        SPUtils.put("wechat_openid", openid)
        SPUtils.put("wechat_nickname", "微信用户")
        // Before binding, the server has no account for this openid and answers 404.
        assertEquals(404, post("/api/user/wxLogin", "openid" to openid).optInt("code"))
        // verifyType 3 is passed the way the login screen passes it when it opens the bind screen
        // after that 404.
        val bind = Robolectric.buildActivity(LoginWeChatBindMoblieAct::class.java,
            android.content.Intent(app, LoginWeChatBindMoblieAct::class.java).putExtras(Bundle().apply { putInt("verifyType", 3) })).setup().get()
        val mobile = "13712340016"
        val sms = sendCode(bind, mobile, "bind")
        // Tapping login with the code field still empty is refused locally.
        click(bind, R.id.btnLogin)
        assertEquals("请输入验证码", latestToast())
        type(bind, R.id.editCode, sms)
        click(bind, R.id.btnLogin)
        waitFor { token().isNotEmpty() }
        assertEquals(mobile, JSONObject(SPUtils.getString(Configs.Keys.getUSER_INFO())).getString("mobile"))
        assertTrue(next<Activity>() is HomeTabAct)
        // on the server the openid now belongs to that account: WeChat login alone succeeds
        val again = post("/api/user/wxLogin", "openid" to openid)
        assertEquals(1, again.optInt("code"))
        // The openid now resolves to the account bound to this mobile.
        assertEquals(mobile, again.getJSONObject("data").getJSONObject("userinfo").getString("mobile"))
    }

    @Test
    fun expiredSessionPromptClearsItAndOpensLogin() {
        // These three lines seed a stale session in preferences and in the shared OkGo header.
        SPUtils.put(Configs.Keys.getTOKEN(), "expired-token")
        SPUtils.put(Configs.Keys.getUID(), "1")
        header("expired-token")
        val act = home() // the home feed asks for the user info with the stale token: 205
        // The prompt appears only after the user-info request answers, so the test waits for any
        // showing TipsDialog first.
        waitFor { ShadowDialog.getShownDialogs().any { it is TipsDialog && it.isShowing } }
        val dialog = tipsDialog("您还未登录，是否前往登录？")
        TestSupport.screenshot(act, "session-expired")
        dialog.findViewById<View>(R.id.btnConfirm).performClick() // 前往登录
        // 前往登录 blanks the token, the UID and the header before opening the login screen.
        assertEquals("", token())
        assertEquals("", SPUtils.getString(Configs.Keys.getUID()))
        assertEquals("", OkGo.getInstance().commonHeaders["token"])
        // nextStartedActivity removes the intent from the queue as it reads it.
        assertEquals(LoginPhoneAct::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    // ---- rules and branches

    @Test
    fun oneClickCancelOnlyClosesTheScreen() {
        val phone = openLoginPhone()
        tipsDialog("运营商预取号失败，请更换验证方式").findViewById<View>(R.id.btnCancel).performClick()
        assertTrue(phone.isFinishing)
        // Cancel finishes the screen and starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun smsAndPasswordChecksAndServerRefusals() {
        val code = openLoginCode()
        click(code, R.id.textSendCode)
        // With the box unticked, even sending a code stops at the agreement check, before the
        // mobile is looked at.
        assertEquals("请阅读并同意《用户协议》与《隐私政策》", latestToast())
        tick(code)
        click(code, R.id.btnLogin)
        assertEquals("请输入手机号码", latestToast())
        type(code, R.id.editMobile, "13800138000")
        type(code, R.id.editCode, "0000x")
        click(code, R.id.btnLogin)
        // "0000x" reaches the server, which refuses it, and no token is stored.
        waitFor { latestToast() == "验证码不正确或已过期" }
        assertEquals("", token())

        click(code, R.id.pwdLayout)
        val pwd = next<LoginPwdAct>()
        tick(pwd)
        click(pwd, R.id.btnLogin)
        // An empty account is reported before the password.
        assertEquals("请输入登录账号", latestToast())
        type(pwd, R.id.editAccount, "13800138000")
        type(pwd, R.id.editPwd, "wrong")
        click(pwd, R.id.btnLogin)
        // A wrong password is refused by the server, and no token is stored.
        waitFor { latestToast() == "账号或密码不正确" }
        assertEquals("", token())
    }

    @Test
    fun bindScreenChecksThePhoneAndTheCode() {
        TestSupport.server
        SPUtils.put("wechat_openid", "wx-openid-rules")
        // Built with no extras, unlike the WeChat test.
        val bind = Robolectric.buildActivity(LoginWeChatBindMoblieAct::class.java).setup().get()
        click(bind, R.id.textSendCode)
        assertEquals("请输入手机号码", latestToast())
        type(bind, R.id.editMobile, "1371234002")
        click(bind, R.id.btnLogin)
        // The code field is still empty here, yet the toast is about the phone, so the phone is
        // checked first.
        assertEquals("手机号码有误", latestToast())
        // The code is sent, but its value is not used; the wrong code typed next must be refused.
        sendCode(bind, "13712340024", "bind")
        type(bind, R.id.editCode, "wrong")
        click(bind, R.id.btnLogin)
        waitFor { latestToast() == "验证码不正确或已过期" }
        // Lets queued work finish, so a late login would have stored its token before the check.
        settle()
        assertEquals("", token())
    }

    @Test
    fun notLoggedInAnswerPromptsAndCancelKeepsTheSession() {
        TestSupport.server
        header("")
        SPUtils.put(Configs.Keys.getUID(), "1")
        // UID "1" is stored but the header is blank, so the request carries no token.
        Robolectric.buildActivity(UserSettingAct::class.java).setup().get() // asks for the user info with no token: 401
        waitFor { ShadowDialog.getShownDialogs().any { it is TipsDialog && it.isShowing } }
        tipsDialog("您还未登录，是否前往登录？").findViewById<View>(R.id.btnCancel).performClick()
        // Cancel leaves the stored UID as it was.
        assertEquals("1", SPUtils.getString(Configs.Keys.getUID()))
        // Cancel starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
