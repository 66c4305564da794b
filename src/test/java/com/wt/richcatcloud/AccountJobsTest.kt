/*
 * Robolectric tests that drive the account screens from HomeTabAct against the test server, mostly
 * through real clicks and dialog buttons, each followed by settle(). Each test logs in through
 * member() or TestSupport.login(), checks Toasts, started activities and view texts, and then
 * reads the server through api() to confirm what changed. Tests that change shared account data
 * such as the nickname, mobile or password put the old value back at the end, so later tests meet
 * the same account. serverBusy holds the server back to expose loading states, and pickPhoto plays
 * the system picker's part through BGAPhotoPickerActivity.
 */
package com.wt.richcatcloud

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.stx.xhb.androidx.XBanner
import com.contrarywind.interfaces.IPickerViewData
import com.contrarywind.view.WheelView
import com.valtavia.library.utils.SPUtils
import com.wt.richcatcloud.TestSupport.latestToast
import com.wt.richcatcloud.TestSupport.next
import com.wt.richcatcloud.TestSupport.settle
import com.wt.richcatcloud.TestSupport.shownDialog
import com.wt.richcatcloud.TestSupport.texts
import com.wt.richcatcloud.TestSupport.waitFor
import com.wt.richcatcloud.config.Configs
import com.wt.richcatcloud.info.LawInfo
import com.wt.richcatcloud.ui.home.activity.LawQuestionNewAct
import com.wt.richcatcloud.ui.info.NewsDetailsAct
import com.wt.richcatcloud.ui.login.LoginPhoneAct
import com.wt.richcatcloud.ui.member.activity.*
import com.wt.richcatcloud.ui.search.activity.LawDetailsActivity
import com.wt.richcatcloud.ui.tab.HomeTabAct
import com.wt.richcatcloud.utils.bga.BGALawFirmSortableNinePhotoLayout
import com.wt.richcatcloud.utils.bga.BGAPhotoPickerActivity
import com.wt.richcatcloud.utils.dialog.*
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** Jobs 42-51, 53, 54 (my account, favourites, invites, wallet, settings, feedback, applications) and EditScoreActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountJobsTest {
    /**
     * A getter, so each use asks Robolectric for the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val me = "13800138000"
    private val applied = "您已提交入驻申请，请等待审核" // the server's answer to a second application

    // ---- helpers
    /** Runs delayed work (the app's postDelayed steps) by moving the main looper's clock. */
    private fun later(ms: Long) {
        // idleFor advances the main looper's fake clock so that tasks posted within ms run.
        // settle() is then called for whatever those tasks started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        settle()
    }

    /** A form POST to the backend replacement, as the app's own user unless another token is given. */
    private fun api(path: String, vararg p: Pair<String, Any>, token: String = SPUtils.getString("token")): JSONObject {
        // Every value is sent in its toString() form, so an Int like type 1 goes as "1".
        val body = FormBody.Builder().apply { p.forEach { add(it.first, it.second.toString()) } }.build()
        // The base address comes from the richcatcloud.api system property, and trimEnd avoids a
        // double slash before path. The token header defaults to the token stored in SPUtils,
        // which the log-out test expects to become empty.
        val req = Request.Builder().url(System.getProperty("richcatcloud.api")!!.trimEnd('/') + path).header("token", token).post(body).build()
        // The response is read fully inside use, which closes it. A body that is not JSON throws
        // and fails the test.
        return OkHttpClient().newCall(req).execute().use { JSONObject(it.body()!!.string()) }
    }

    private fun userInfo() = api("/api/user/userInfo").getJSONObject("data").getJSONObject("userinfo")
    private fun sms(mobile: String, event: String): String {
        api("/api/sms/send", "mobile" to mobile, "event" to event)
        // The code is read back from the test server, so sms can hand it straight to api calls
        // that need a captcha.
        return TestSupport.server.smsCode(mobile, event)!!
    }

    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); settle() }
    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Clicks the view, takes the activity that click started, and settles it before returning.
     */
    private fun <T : Activity> open(a: Activity, id: Int): T { click(a, id); return next<T>().also { settle() } }
    private fun row(rv: RecyclerView, i: Int, id: Int) {
        rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(id).performClick()
        settle()
    }
    private fun dialogClick(d: android.app.Dialog, id: Int) { d.findViewById<View>(id).performClick(); settle() }

    /** The app started and logged in, on the 我的 tab. */
    private fun member(): HomeTabAct {
        // The agreement flag is set before the activity is built, because setup() runs the whole
        // create-start-resume cycle at once.
        SPUtils.put(Configs.Keys.isAgreement(), true)
        TestSupport.login()
        return Robolectric.buildActivity(HomeTabAct::class.java).setup().get().also { tab(it, 4) }
    }

    private fun tab(home: HomeTabAct, i: Int) {
        // Tabs are rows of the tabBar RecyclerView, each clicked through its itemTab view.
        home.findViewById<RecyclerView>(R.id.tabBar).findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.itemTab).performClick()
        settle()
    }

    /**
     * Camera and storage are granted up front, so the photo flows skip the permission request path
     * that permissionRefusalDialogsOpenTheSettingsOnConfirm covers.
     */
    private fun grantPhotos() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)

    /** The photo dialog's album entry, then the system picker hands back one PNG, as the user would pick it. */
    private fun pickPhoto(host: Activity) {
        dialogClick(shownDialog<PhotoDialog>(), R.id.textPhoto)
        // The host's pending request is kept so its result can be delivered back with the same
        // request code.
        val request = shadowOf(host).nextStartedActivityForResult.intent
        val picker = next<BGAPhotoPickerActivity>()
        val file = File(app.filesDir, "photo.png")
        // An 8x8 PNG written to filesDir gives the picker a real file to copy through the content
        // resolver.
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val sp = shadowOf(picker)
        // The picker gets a single-uri answer, set with setData and carrying no ClipData, so it
        // takes its one-item copy path and records its own result.
        sp.receiveResult(sp.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The picker's result code and intent are handed to the host as if the picker had
        // finished.
        shadowOf(host).receiveResult(request, sp.resultCode, sp.resultIntent)
        settle()
    }

    /** Taps the banner page showing item [index] of the banner list. */
    private fun clickBanner(root: View, index: Int) {
        // The first child of XBanner is taken to be its ViewPager.
        val pager = root.findViewById<XBanner>(R.id.xBanner).getChildAt(0) as ViewPager
        // Moving index pages on from the current item without animation makes the target page the
        // one whose left edge equals scrollX.
        pager.setCurrentItem(pager.currentItem + index, false)
        settle()
        kids(pager).first { it.left == pager.scrollX }.performClick()
        settle()
    }

    /** Runs [block] while the backend replacement cannot answer (it serves one request at a time). */
    private fun <T> serverBusy(block: () -> T): T =
        synchronized(TestSupport.server.javaClass.getDeclaredField("api").apply { isAccessible = true }.get(TestSupport.server)!!) { block() }

    private fun kids(g: ViewGroup) = (0 until g.childCount).map { g.getChildAt(it) }

    private fun denyLastRequest(act: Activity) {
        // Every requested permission is answered as denied by calling the activity's callback
        // directly, with the last request's own code.
        val req = shadowOf(act).lastRequestedPermission
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        settle()
    }

    // ---- one test per job
    @Test
    fun manageFavourites() {
        val home = member()
        for ((kind, id) in listOf(1 to 3, 2 to 2)) // favourite a lawyer and a lecture on the server
            // add_collect toggles. If the first call reports is_collect 0, it has just removed an
            // existing favourite, so a second call adds it back. Either way, both items end up
            // favourited.
            if (api("/api/account/add_collect", "type" to kind, "return_id" to id).getJSONObject("data").getInt("is_collect") == 0)
                api("/api/account/add_collect", "type" to kind, "return_id" to id)
        val act = open<UserCollectAct>(home, R.id.user9)
        // Gives the list's delayed load 300 ms of clock.
        later(300)
        val rv = act.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(texts(rv).contains("陈志强律师"))
        row(rv, 0, R.id.callLayout)
        assertEquals("电话咨询", latestToast())
        row(rv, 0, R.id.itemLayout)
        // A lawyer row passes its id as a string extra, and 3 matches the favourite added above.
        assertEquals("3", next<LawDetailsActivity>().intent.getStringExtra("id"))
        row(rv, 0, R.id.delLayout)
        assertEquals("已取消收藏", latestToast())
        // After the only lawyer favourite is removed, the empty view shows, and the server's
        // collect=1 list agrees that it is gone.
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.base_empty_layout).visibility)
        assertEquals(0, api("/api/lawyer/lists", "page" to 1, "num" to 20, "collect" to 1).getJSONArray("data").length())

        row(act.findViewById(R.id.rvTab), 1, R.id.itemLayout) // 律师讲堂
        assertTrue(texts(rv).contains("工伤认定的三个关键证据"))
        row(rv, 0, R.id.itemLayout)
        assertEquals("2", next<NewsDetailsAct>().intent.getStringExtra("newsId"))
        row(rv, 0, R.id.delLayout)
        // The lecture favourite is gone on the server too.
        assertEquals(0, api("/api/news/news_list", "page" to 1, "num" to 20, "collect" to 1, "type" to 1).getJSONArray("data").length())
    }

    @Test
    fun shareInviteCodeAndPoster() {
        val home = member()
        val act = open<InviteCodeAct>(home, R.id.user12)
        // The QR image is filled in asynchronously, so the test waits until the ImageView holds a
        // bitmap.
        waitFor { (act.findViewById<ImageView>(R.id.imgQrcode).drawable as? BitmapDrawable)?.bitmap != null }
        assertEquals("RC8K2M", text(act, R.id.textCode))
        val qr = (act.findViewById<ImageView>(R.id.imgQrcode).drawable as BitmapDrawable).bitmap
        // Pixels are copied out for ZXing to decode. The encoded text is the invite code plus a
        // -law suffix, the same form that bindInviterByCodeOrQr scans.
        val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        assertEquals("RC8K2M-law", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px)))).text)

        click(act, R.id.btnCopyCode)
        assertEquals("邀请码已复制到剪切板", latestToast())
        assertEquals("RC8K2M", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        click(act, R.id.btnSave)
        // The toast prefix is the one SaveImageHelper uses, and the rest of the toast is the saved
        // file's absolute path.
        waitFor { latestToast()!!.startsWith("图片已保存至") }
        val saved = File(latestToast()!!.removePrefix("图片已保存至"))
        val bytes = saved.readBytes()
        assertTrue(BitmapFactory.decodeByteArray(bytes, 0, bytes.size).width > 0) // the poster is a picture
    }

    @Test
    fun bindInviterByCodeOrQr() {
        val home = member()
        // Camera is granted first, so the scan entry can open ScanAct without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        click(home, R.id.scanLayout)
        dialogClick(shownDialog<ScanDialog>(), R.id.textInviteCode)
        val byCode = next<AddFriendCodeAct>()
        click(byCode, R.id.btnConfirm)
        // An empty code is refused before any request is made.
        assertEquals("请输入邀请码", latestToast())
        type(byCode, R.id.editInviteCode, "RC3P7Q")
        click(byCode, R.id.btnConfirm)
        // A known code first opens a confirm dialog that names the inviter.
        val confirm = shownDialog<AddFriendDialog>()
        assertTrue(texts(confirm.window!!.decorView).any { it.contains("李大橘") })
        dialogClick(confirm, R.id.btnBind)
        assertEquals("绑定成功", latestToast())
        // The code screen finishes once 500 ms of clock have passed after the bind.
        later(500)
        assertTrue(byCode.isFinishing)

        click(home, R.id.scanLayout)
        dialogClick(shownDialog<ScanDialog>(), R.id.textScan)
        val scan = next<ScanAct>()
        val camera = scan.findViewById<ZXingView>(R.id.zXingView)
        later(2000) // recognition starts after 2 s
        // The bare code without its suffix is refused as an unknown user.
        camera.onDecoded("RC3P7Q")
        assertEquals("该用户不存在！", latestToast())
        later(1000)
        // The suffixed form, as encoded in the invite QR, finds the inviter.
        camera.onDecoded("RC3P7Q-law")
        settle()
        dialogClick(shownDialog<AddFriendDialog>(), R.id.btnBind)
        assertEquals("您已绑定过邀请人", latestToast()) // the first bind is on the server
    }

    @Test
    fun walletEarningsAndInvites() {
        val home = member()
        val act = open<WalletRecordAct>(home, R.id.user6)
        val rv = act.findViewById<RecyclerView>(R.id.recyclerView)
        // Waits for the first page of records to load before switching tabs.
        waitFor { texts(rv).contains("李大橘") }
        click(act, R.id.rbIn)
        assertTrue(texts(rv).contains("邀请奖励"))
        click(act, R.id.rbOut) // 支出 starts again at page 1: its rows replace the income rows
        assertEquals(1, rv.adapter!!.itemCount)
        assertTrue(texts(rv).contains("提现"))
        click(act, R.id.rbRecord)
        // A record row opens WalletRecord2UserAct, whose texts show the reward entry.
        row(rv, 0, R.id.itemLayout)
        val one = next<WalletRecord2UserAct>()
        settle()
        assertTrue(texts(one.window.decorView).contains("邀请奖励"))
    }

    @Test
    fun editProfile() {
        val home = member()
        val act = open<UserSettingAct>(home, R.id.user11)
        val old = userInfo()
        // The screen shows the nickname the server holds.
        assertEquals(old.getString("nickname"), text(act, R.id.textNickName))
        click(act, R.id.nickNameLayout)
        var dialog = shownDialog<NickNameDialog>()
        dialog.findViewById<EditText>(R.id.editNickName).setText("")
        dialogClick(dialog, R.id.btnConfirm) // empty: nothing changes
        assertEquals(old.getString("nickname"), text(act, R.id.textNickName))
        click(act, R.id.nickNameLayout)
        dialog = shownDialog()
        dialog.findViewById<EditText>(R.id.editNickName).setText("法小白")
        dialogClick(dialog, R.id.btnConfirm)
        // The change is confirmed on the server before the screen's text is checked.
        waitFor { userInfo().getString("nickname") == "法小白" }
        assertEquals("法小白", text(act, R.id.textNickName))

        grantPhotos()
        click(act, R.id.imgHeader)
        pickPhoto(act)
        // The avatar upload is asynchronous, so the test waits until the server's avatar differs
        // from the old one.
        waitFor { userInfo().getString("avatar") != old.getString("avatar") }
        assertTrue(userInfo().getString("avatar").contains("/files/up"))
        // Nickname and avatar are put back so the other tests see the original profile.
        api("/api/user/profile", "nickname" to old.getString("nickname"), "avatar" to old.getString("avatar"))
    }

    @Test
    fun changePhoneNumber() {
        val home = member()
        val sec = open<UserSecurityAct>(open<UserSettingAct>(home, R.id.user11), R.id.securityLayout)
        settle()
        val act = open<UserChangeMobileAct>(sec, R.id.mobileLayout)
        assertEquals("当前手机号：$me", text(act, R.id.textMobile))
        // Ten digits is refused as a wrong number before anything is sent.
        type(act, R.id.editMobile, "1390013900")
        click(act, R.id.btnSave)
        assertEquals("新手机号码有误", latestToast())
        type(act, R.id.editMobile, "13900139000")
        click(act, R.id.textSendCode)
        assertEquals("发送成功", latestToast())
        // The SMS code comes from the test server, filed under the changemobile event.
        type(act, R.id.editCode, TestSupport.server.smsCode("13900139000", "changemobile")!!)
        click(act, R.id.btnSave)
        assertEquals("修改成功", latestToast())
        later(500)
        // Success is reported with result code 8888, and delivering that code to the security
        // screen makes it refresh.
        assertEquals(8888, shadowOf(act).resultCode)
        assertEquals("13900139000", userInfo().getString("mobile"))
        shadowOf(sec).receiveResult(act.intent, 8888, null)
        settle()
        // Only the ending is checked, so the test does not depend on how the row formats the
        // number.
        assertTrue(text(sec, R.id.textMobile).endsWith("9000"))
        // The original number is restored with a fresh changemobile code.
        api("/api/user/changemobile", "mobile" to me, "captcha" to sms(me, "changemobile"))
    }

    @Test
    fun setOrChangePassword() {
        val home = member()
        val sec = open<UserSecurityAct>(open<UserSettingAct>(home, R.id.user11), R.id.securityLayout)
        settle()
        val act = open<UserChangePwdAct>(sec, R.id.pwdLayout)
        settle()
        assertEquals("修改登录密码", text(act, R.id.textChangeTitle))
        click(act, R.id.textSendCode)
        type(act, R.id.editCode, TestSupport.server.smsCode(me, "resetpwd")!!)
        type(act, R.id.editPwd, "654321")
        type(act, R.id.editPwdAgain, "654322")
        click(act, R.id.btnSave)
        // The mismatch is checked only after the code and both password fields are filled.
        assertEquals("两次密码不一致", latestToast())
        type(act, R.id.editPwdAgain, "654321")
        click(act, R.id.btnSave)
        assertEquals("修改成功", latestToast())
        // A login answer with code 1 shows that the new password works.
        assertEquals(1, api("/api/user/login", "account" to me, "password" to "654321").getInt("code"))
        // The password is reset to 123456 with a fresh resetpwd code.
        api("/api/user/resetpwd", "mobile" to me, "newpassword" to "123456", "captcha" to sms(me, "resetpwd"))
    }

    @Test
    fun bindWechat() {
        val home = member()
        click(open<UserSettingAct>(home, R.id.user11), R.id.securityLayout)
        // The security screen is built while the server cannot answer, so its user info is still
        // missing when the WeChat row is clicked.
        val sec = serverBusy {
            // nextStartedActivity is the intent that the settings screen's click started.
            Robolectric.buildActivity(UserSecurityAct::class.java, shadowOf(app).nextStartedActivity).setup().get().also {
                it.findViewById<View>(R.id.weicahtLayout).performClick() // before the info has loaded
                assertEquals("登录信息有误！", latestToast())
            }
        }
        // Once the server is free, the info loads and shows the account as unbound.
        settle()
        assertEquals("未绑定", text(sec, R.id.textWeiChatStatus))
        click(sec, R.id.weicahtLayout) // WeChat is not installed: the authorisation fails at once
        assertEquals("授权失败", latestToast())
        // No openid reached the server.
        assertEquals("", userInfo().getString("openid"))
    }

    @Test
    fun clearCacheLogOutCancelAccount() {
        var home = member()
        // 4096 bytes alone would read 4.00KB. The check needs only the KB unit, because other
        // cached files may add to the total.
        File(app.cacheDir, "junk.bin").writeBytes(ByteArray(4096))
        var act = open<UserSettingAct>(home, R.id.user11)
        assertTrue(text(act, R.id.textCacheSize).endsWith("KB"))
        click(act, R.id.cacheLayout)
        dialogClick(shownDialog<TipsDialog>(), R.id.btnConfirm)
        // Clearing is confirmed and given 1 s. An empty cache then reads 0B, the byte branch of
        // DataCleanHelper's format.
        later(1000)
        assertEquals("0B", text(act, R.id.textCacheSize))

        click(act, R.id.btnLoginOut)
        assertTrue(texts(shownDialog<TipsDialog>().window!!.decorView).contains("确定要退出登录吗？"))
        dialogClick(shownDialog<TipsDialog>(), R.id.btnConfirm)
        // Log-out empties the stored token and opens LoginPhoneAct.
        assertEquals("", SPUtils.getString("token"))
        assertEquals(LoginPhoneAct::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Logs in again so the cancellation flow starts from a signed-in account.
        home = member()
        act = open(home, R.id.user11)
        click(act, R.id.cancellationLayout)
        dialogClick(shownDialog<TipsDialog>(), R.id.btnConfirm) // only a local log-out
        assertEquals("", SPUtils.getString("token"))
        assertEquals(LoginPhoneAct::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        later(500)
        assertTrue(act.isFinishing)
    }

    @Test
    fun sendFeedback() {
        val home = member()
        val act = open<AdviceBackActivity>(home, R.id.user10)
        settle()
        val rv = act.findViewById<RecyclerView>(R.id.adviceRecycler)
        // The feedback screen lists four feedback types.
        assertEquals(4, rv.adapter!!.itemCount)
        click(act, R.id.adviceButton)
        assertEquals("请输入反馈内容！", latestToast())
        // A type is selected before the text is typed, so the second submit passes both checks.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        type(act, R.id.adviceEdit, "页面加载有点慢")
        click(act, R.id.adviceButton)
        assertEquals("操作成功", latestToast()) // shown only once the server took it
        assertTrue(act.isFinishing)
    }

    @Test
    fun applyAsLawyer() {
        val home = member()
        tab(home, 0)
        clickBanner(home.window.decorView, 1) // 律师入驻
        val p1 = next<ApplyLawyerPage1Act>()
        settle()
        click(p1, R.id.btnNext)
        // Page 1 checks the avatar before any text field.
        assertEquals("请选择头像", latestToast())
        grantPhotos()
        click(p1, R.id.headerLayout)
        pickPhoto(p1)
        type(p1, R.id.editLawyerName, "赵律师")
        type(p1, R.id.editLawyerMobile, "13700137000")
        type(p1, R.id.editLawyerPost, "合伙人")
        type(p1, R.id.editLawyerBrief, "专注劳动争议")
        click(p1, R.id.textField)
        // 劳动工伤 offers each of its sub-fields, then 不限领域
        val field = shownDialog<FieldTwoStageDialog>()
        // Spins the first wheel to index 2 so the second wheel shows that field's sub-fields.
        TestSupport.spin(field.findViewById(R.id.wheelView1), 2)
        val subFields = field.findViewById<WheelView>(R.id.wheelView2).adapter
        assertEquals(listOf("劳动合同", "工伤赔偿", "不限领域"), (0 until subFields.itemsCount).map { (subFields.getItem(it) as IPickerViewData).pickerViewText })
        dialogClick(field, R.id.btnConfirm)
        click(p1, R.id.textCity)
        dialogClick(shownDialog<CityThreeStageDialog>(), R.id.btnConfirm)
        val p2 = open<ApplyLawyerPage2Act>(p1, R.id.btnNext)
        type(p2, R.id.editUserName, "赵一")
        click(p2, R.id.btnSubmit)
        // Page 2 checks the sex after the name is filled.
        assertEquals("请选择性别", latestToast())
        click(p2, R.id.textSex)
        // The sex list's default choice is confirmed.
        dialogClick(shownDialog<ListDialog>(), R.id.btnConfirm)
        for ((id, v) in listOf(R.id.editSchool to "政法大学", R.id.editAcademic to "硕士", R.id.editTime to "9:00-18:00",
                R.id.editAddress to "朝阳区1号", R.id.editPracticeCode to "11101201", R.id.editPracticeTime to "2015-06-01",
                R.id.editPracticeCompany to "明远律所")) type(p2, id, v)
        click(p2, R.id.imgPractice)
        pickPhoto(p2)
        click(p2, R.id.btnSubmit)
        waitFor { latestToast() == "提交成功，请等待审核" }
        // A second settleIn call, whatever its values, gets the already-applied message, which
        // shows that the first application was stored.
        assertEquals(applied, api("/api/lawyer/settleIn", "nickname" to 1, "mobile" to 1, "realname" to 1, "license_no" to 1).getString("msg"))
    }

    @Test
    fun applyToListLawFirm() {
        val home = member()
        tab(home, 0)
        val qa = open<LawQuestionNewAct>(home, R.id.lawQuestionLinear)
        settle()
        clickBanner(qa.window.decorView, 0) // 律所入驻
        val act = next<ApplyLawFirmAct>()
        settle()
        click(act, R.id.btnSubmit)
        // The storefront photo is the first thing checked.
        assertEquals("请选择律所门头照", latestToast())
        grantPhotos()
        kids(act.findViewById<BGALawFirmSortableNinePhotoLayout>(R.id.snpl_photos)).last().performClick() // "+"
        settle()
        pickPhoto(act)
        type(act, R.id.editLawFirmName, "明远律师事务所")
        click(act, R.id.textCity)
        dialogClick(shownDialog<CityThreeStageDialog>(), R.id.btnConfirm)
        type(act, R.id.editAddress, "朝阳区2号")
        click(act, R.id.textField)
        dialogClick(shownDialog<FieldTwoStageDialog>(), R.id.btnConfirm)
        type(act, R.id.editBrief, "综合性律所")
        click(act, R.id.imgLicense)
        // The two licence images each go through their own picker round.
        pickPhoto(act)
        click(act, R.id.imgLicence)
        pickPhoto(act)
        type(act, R.id.editMobile, "01088886666")
        type(act, R.id.editUserName, "周主任")
        click(act, R.id.btnSubmit)
        waitFor { latestToast() == "提交成功，请等待审核" }
        // A repeat submission gets the already-applied message, which shows that the firm's
        // application was stored.
        assertEquals(applied, api("/api/lawyer/settleInLawFirm", "title" to 1, "contact_name" to 1, "contact_number" to 1, "licence" to 1).getString("msg"))
    }

    @Test
    fun editScoreActivityWorksWhenStarted() {
        TestSupport.login()
        // The screen takes its lawyer from the data extra, so nickname and lawyer_id come from
        // this object.
        val info = LawInfo().apply { id = 9; lawyer_id = 2; nickname = "李静律师"; views = 12 }
        val act = Robolectric.buildActivity(EditScoreActivity::class.java, Intent(app, EditScoreActivity::class.java).putExtra("data", info)).setup().get()
        assertEquals("李静律师", text(act, R.id.textUserName))
        click(act, R.id.btnSubmit)
        assertEquals("请评分响应速度", latestToast())
        // Ratings of 3, 4 and 5 map to the three labels asserted next.
        for ((bar, stars) in listOf(R.id.commentRating1 to 3f, R.id.commentRating2 to 4f, R.id.commentRating3 to 5f)) act.findViewById<RatingBar>(bar).rating = stars
        assertEquals(listOf("一般", "很好", "非常好"), listOf(R.id.commentText1, R.id.commentTv2, R.id.commentTv3).map { text(act, it) })
        type(act, R.id.commentEditText, "回复及时，很专业")
        click(act, R.id.btnSubmit)
        assertTrue(act.isFinishing)
        // The comment is now on the server under lawyer_id 2.
        assertTrue(api("/api/lawyer/lawyer_comment", "lawyer_id" to 2).getJSONArray("data").toString().contains("回复及时，很专业"))
    }

    // ---- rules and branches these jobs rest on
    @Test
    fun permissionRefusalDialogsOpenTheSettingsOnConfirm() {
        val home = member()
        click(home, R.id.scanLayout)
        dialogClick(shownDialog<ScanDialog>(), R.id.textScan) // no camera permission yet: the system asks
        denyLastRequest(home)
        // Confirming the refusal dialog opens the app's system settings page.
        dialogClick(shownDialog<TipsDialog>(), R.id.btnConfirm)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        val firm = Robolectric.buildActivity(ApplyLawFirmAct::class.java).setup().get()
        click(firm, R.id.imgLicense)
        denyLastRequest(firm)
        val tips = shownDialog<TipsDialog>()
        assertTrue(texts(tips.window!!.decorView).contains("去设置"))
        // Earlier starts are cleared so that the cancel check sees only what cancel does.
        shadowOf(app).clearNextStartedActivities()
        dialogClick(tips, R.id.btnCancel)
        // Cancel starts nothing.
        assertEquals(null, shadowOf(app).nextStartedActivity)
        click(firm, R.id.imgLicense)
        denyLastRequest(firm)
        dialogClick(shownDialog<TipsDialog>(), R.id.btnConfirm)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun securityRowsWaitForTheUserInfo() {
        TestSupport.login()
        // Built while the server is held, so the clicks happen before the user info arrives.
        val sec = serverBusy {
            Robolectric.buildActivity(UserSecurityAct::class.java).setup().get().also {
                for (id in listOf(R.id.mobileLayout, R.id.pwdLayout)) {
                    it.findViewById<View>(id).performClick()
                    assertEquals("登录信息有误！", latestToast())
                }
            }
        }
        // Neither click started a screen.
        assertEquals(null, shadowOf(app).nextStartedActivity)
        settle()
        assertEquals("修改密码", text(sec, R.id.textPwd))
        click(sec, R.id.pwdLayout)
        // After loading, the password row passes the account's mobile to the next screen.
        assertEquals(me, shadowOf(app).nextStartedActivity.getStringExtra("mobile"))
    }

    @Test
    fun phoneAndPasswordFormsCheckInOrder() {
        TestSupport.login()
        val mobile = Robolectric.buildActivity(UserChangeMobileAct::class.java, Intent(app, UserChangeMobileAct::class.java).putExtra("mobile", me)).setup().get()
        // Send-code checks for an empty number before checking its format.
        for ((input, toast) in listOf("" to "请输入手机号码", "1380013" to "手机号码有误")) {
            type(mobile, R.id.editMobile, input)
            click(mobile, R.id.textSendCode)
            assertEquals(toast, latestToast())
        }
        // Save checks the new number before the SMS code.
        type(mobile, R.id.editMobile, "")
        click(mobile, R.id.btnSave)
        assertEquals("请输入新手机号", latestToast())
        type(mobile, R.id.editMobile, "13900139001")
        click(mobile, R.id.btnSave)
        assertEquals("请输入短信验证码", latestToast())

        val pwd = Robolectric.buildActivity(UserChangePwdAct::class.java).setup().get()
        settle()
        // Each click shows the first empty field's toast, and then that field is filled, so the
        // three messages come in form order.
        for ((id, toast) in listOf(R.id.editCode to "请输入短信验证码", R.id.editPwd to "请输入新密码", R.id.editPwdAgain to "请确认新密码")) {
            click(pwd, R.id.btnSave)
            assertEquals(toast, latestToast())
            type(pwd, id, "1234")
        }
    }
}
