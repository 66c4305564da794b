/*
 * Runs an Alipay payment off the main thread and reports the outcome to an IAliPayCallback on the
 * main thread. onAliPayAction starts a worker thread that calls the SDK's blocking payV2. It then
 * posts the result map to a main-looper Handler, tagged with PAY_MESSAGE_CODE. The handler wraps
 * the map in AliPayResult and chooses success or failure.
 */
package com.wt.richcatcloud.utils.alipay

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils

import com.alipay.sdk.app.PayTask
import com.valtavia.library.utils.log.HHLog
import com.wt.richcatcloud.pro.ProAct

class AliPayHelper (activity: ProAct, callBack: IAliPayCallback){
    var mCurtActivity: ProAct
    var ICallback: IAliPayCallback
    var handler: Handler
    var PAY_MESSAGE_CODE = 10000
    init {
        this.mCurtActivity = activity
        this.ICallback = callBack
        this.handler = object : Handler(Looper.getMainLooper()){
         override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            HHLog.e("支付宝支付结果：$msg")
            if (msg.what == PAY_MESSAGE_CODE){
                val map: Map<String?, String?> = msg.obj as Map<String?, String?>
                val payResult = AliPayResult(map)
                val resultStatus: String = payResult.getResultStatus()
                // Only the result status "9000" counts as success; every other status reaches
                // aliPayFail along with the parsed result.
                if (TextUtils.equals(resultStatus, "9000")){
                    //"支付成功"
                    ICallback?.aliPaySuccess()
                }else{
                    ICallback?.aliPayFail(payResult)
                }
            }
        }
    }}

    fun onAliPayAction(orderInfo: String){
       var runnable = Runnable(){
            val aliPay = PayTask(mCurtActivity)
            // payV2 blocks until the payment flow ends, so it has to stay on this background
            // thread rather than the main thread.
            val result: Map<String, String> = aliPay.payV2 ( orderInfo, true )
            val message = Message()
            message.what = PAY_MESSAGE_CODE
            message.obj = result
            handler.sendMessage(message)
        }
        var thread = Thread(runnable)
        thread.start()
    }
}
