package com.wt.richcatcloud.pro;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *网络请求基类
 */
public interface IRequestCallback extends IProCallback {

    /**
     * 请求成功回调
     */
    void onRequestSuccess(String msg, JSONObject resObj) throws JSONException;

    /**
     * 请求出错回调
     * @param resObj:返回的数据
     */
    void onRequestError(JSONObject resObj);

    /**
     * 请求完成回调
     */
    void onRequestFinish();
}
