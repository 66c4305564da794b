/*
 * Callback for a payment outcome; only failure carries an AliPayResult.
 */
package com.wt.richcatcloud.utils.alipay;

public interface IAliPayCallback {

    void aliPaySuccess();

    void aliPayFail(AliPayResult aliPayResult);

}
