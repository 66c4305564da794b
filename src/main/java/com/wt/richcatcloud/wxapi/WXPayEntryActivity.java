/*
 * Receives the WeChat payment result and forwards it to WechatHelper as a code, then closes
 * itself. onCreate passes the launching intent to the shared SDK API with this activity as
 * handler, which calls back onResp. The screen uses an empty layout and its init hooks do nothing.
 */
package com.wt.richcatcloud.wxapi;

import android.os.Bundle;

import com.valtavia.library.utils.log.HHLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.wt.richcatcloud.R;
import com.wt.richcatcloud.pro.ProAct;
import com.wt.richcatcloud.utils.wxhelper.WechatHelper;
import com.wt.richcatcloud.utils.wxhelper.utils.SucceedAndFailedHandler;

/**
 * 支付回调
 */
public class WXPayEntryActivity extends ProAct implements IWXAPIEventHandler  {



    //微信处理器
    private SucceedAndFailedHandler mWXHandler = null;

    @Override
    protected int getLayoutId() {
        return R.layout.include_empty;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // handleIntent parses the intent and dispatches to onReq or onResp on this object.
        WechatHelper.getInstance().getApi().handleIntent(this.getIntent(), this);
        mWXHandler = WechatHelper.getInstance().getSucceedAndFailedHandler();

    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        HHLog.e("支付结果：" +baseResp.errCode);
        // Only errCode 0 maps to 166; -1, -2 and any other value send 167.
        switch (baseResp.errCode) {
            case 0://支付成功
                WechatHelper.getInstance().sendUserConfirmMessage(166);
                break;
            case -1://支付失败
                WechatHelper.getInstance().sendUserConfirmMessage(167);
                break;
            case -2://支付失败
                WechatHelper.getInstance().sendUserConfirmMessage(167);
                break;
            default://支付失败
                WechatHelper.getInstance().sendUserConfirmMessage(167);
                break;
        }

       // Closes the blank screen after the result has been passed on.
       finish();
    }
}
