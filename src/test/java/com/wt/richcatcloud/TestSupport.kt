package com.wt.richcatcloud

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.contrarywind.view.WheelView
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.valtavia.library.utils.SPUtils
import com.wt.richcatcloud.ui.login.LoginCodeAct
import com.wt.richcatcloud.ui.login.LoginPwdAct
import com.wt.richcatcloud.utils.wxhelper.WechatHelper
import com.wt.richcatcloud.wxapi.WXPayEntryActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.BackendServer
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

/** Shared by the tests: the backend replacement on the port the pom gives the app, and waiting on the main looper. */
object TestSupport {
    val server: BackendServer by lazy {
        keepPayRequests()
        BackendServer.start(System.getProperty("richcatcloud.api")!!.substringAfterLast(':').trimEnd('/').toInt())
    }

    /** Runs the main looper until [done] holds: the app's requests answer on other threads. */
    fun waitFor(timeoutMs: Long = 8000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Lets pending requests answer and the main looper settle. */
    fun settle(ms: Long = 600) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Launches the activity the app started last, with its intent, as Android would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> next(): T {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: error("no activity was started")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Logs in through the app's own password screen (a seeded account); the app keeps the token. */
    fun login(account: String = "13800138000", password: String = "123456") {
        server
        val act = Robolectric.buildActivity(LoginPwdAct::class.java).setup().get()
        act.findViewById<EditText>(R.id.editAccount).setText(account)
        act.findViewById<EditText>(R.id.editPwd).setText(password)
        act.findViewById<CompoundButton>(R.id.checkBox).isChecked = true
        act.findViewById<View>(R.id.btnLogin).performClick()
        waitFor { SPUtils.getString("token").isNotEmpty() }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    }

    /** Logs in through the app's SMS code screen with the code the server "sent"; a new number makes a new user. */
    fun loginByCode(mobile: String) {
        val act = Robolectric.buildActivity(LoginCodeAct::class.java).setup().get()
        val before = server.smsCode(mobile, "mobilelogin")
        act.findViewById<EditText>(R.id.editMobile).setText(mobile)
        act.findViewById<CompoundButton>(R.id.checkBox).isChecked = true
        act.findViewById<View>(R.id.textSendCode).performClick()
        waitFor { server.smsCode(mobile, "mobilelogin").let { it != null && it != before } }
        act.findViewById<EditText>(R.id.editCode).setText(server.smsCode(mobile, "mobilelogin"))
        act.findViewById<View>(R.id.btnLogin).performClick()
        waitFor { SPUtils.getString("token").isNotEmpty() }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
    }

    /** WeChat's answer to a pay request, errCode 0, sent to WXPayEntryActivity the way WeChat sends it; only tests do this. */
    fun wechatPaid(): WXPayEntryActivity {
        val app = RuntimeEnvironment.getApplication()
        val bundle = Bundle()
        PayResp().apply { errCode = 0 }.toBundle(bundle)
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXPayEntryActivity::class.java.name
            content = "pay"
            this.bundle = bundle
        })
        return next()
    }

    private val payRequests = mutableListOf<PayReq>()

    /** WeChat is not installed, so its SDK refuses each pay request; the app's requests are kept here as WeChat would get them. */
    private fun keepPayRequests() {
        val field = WechatHelper::class.java.getDeclaredField("mApi").apply { isAccessible = true }
        val real = field.get(WechatHelper.getInstance()) as IWXAPI
        field.set(WechatHelper.getInstance(), Proxy.newProxyInstance(IWXAPI::class.java.classLoader, arrayOf(IWXAPI::class.java)) { _, m, args ->
            if (m.name == "sendReq" && args[0] is PayReq) false.also { payRequests += args[0] as PayReq } else m.invoke(real, *(args ?: emptyArray()))
        })
    }

    /** The payment provider's notice to the server for the app's last WeChat pay request (its prepay id is "wx", the order number, 12 hex digits). */
    fun providerNotice() = server.paid(payRequests.last().prepayId.removePrefix("wx").dropLast(12))

    /** Drags a wheel up by [rows] rows and lets it settle, as a finger would. */
    fun spin(wheel: WheelView, rows: Int) {
        val rowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, wheel.resources.displayMetrics) * 3.5f
        val t = SystemClock.uptimeMillis()
        for ((dt, action, y) in listOf(Triple(0L, MotionEvent.ACTION_DOWN, 500f), Triple(1000L, MotionEvent.ACTION_MOVE, 500f - rows * rowHeight),
                Triple(2000L, MotionEvent.ACTION_UP, 500f - rows * rowHeight))) {
            wheel.onTouchEvent(MotionEvent.obtain(t, t + dt, action, 100f, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    inline fun <reified T : Dialog> shownDialog(): T = ShadowDialog.getShownDialogs().filterIsInstance<T>().last()

    /** Draws the activity's window into target/screenshots/[name].png and writes its visible texts beside it. */
    fun screenshot(activity: Activity, name: String): File {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 720, 1280)
        val bmp = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        val shown = mutableListOf(root)
        // dialogs are windows of their own: dim the screen and draw each one centred over it
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            val view = dialog.window!!.decorView
            view.measure(View.MeasureSpec.makeMeasureSpec(620, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            canvas.drawColor(0x80000000.toInt())
            canvas.save()
            canvas.translate(50f, (1280 - view.measuredHeight) / 2f)
            view.draw(canvas)
            canvas.restore()
            shown += view
        }
        val dir = File("target/screenshots").apply { mkdirs() }
        File(dir, "$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        File(dir, "$name.txt").writeText(shown.flatMap { texts(it) }.joinToString("\n"))
        return File(dir, "$name.png")
    }
}
