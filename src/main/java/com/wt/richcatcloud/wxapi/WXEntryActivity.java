/*
 * The SDK calls back into this activity through handleIntent. onResp forwards only SendAuth
 * answers to the handler that WechatHelper exposes and then finishes, so other answers, such as
 * share results, only close the activity. An intent the SDK cannot handle closes it at once.
 */
package com.wt.richcatcloud.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.wt.richcatcloud.utils.wxhelper.WechatHelper;
import com.wt.richcatcloud.utils.wxhelper.utils.SucceedAndFailedHandler;

/**
 * WeChat delivers login (SendAuth) and share results here: an authorisation code goes on to WechatHelper's handler.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!WechatHelper.getInstance().getApi().handleIntent(getIntent(), this)) finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            SucceedAndFailedHandler handler = WechatHelper.getInstance().getSucceedAndFailedHandler();
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                // On ERR_OK the answer is a SendAuth.Resp, and its code goes on as the String that
                // mAuthHandler expects.
                handler.onSuccess(((SendAuth.Resp) baseResp).code);
            } else {
                // Every other error code goes to onFailure, which WechatHelper reports as 167.
                handler.onFailure(baseResp.errCode);
            }
        }
        finish();
    }
}
