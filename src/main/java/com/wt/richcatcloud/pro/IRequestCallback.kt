package com.wt.richcatcloud.pro

import org.json.JSONException
import org.json.JSONObject

/**
 *网络请求基类
 */
interface IRequestCallback : IProCallback {

    /**
     * 请求成功回调
     */
    @Throws(JSONException::class)
    fun onRequestSuccess(msg: String, resObj: JSONObject)

    /**
     * 请求出错回调
     * @param resObj:返回的数据
     */
    fun onRequestError(resObj: JSONObject)

    /**
     * 请求完成回调
     */
    fun onRequestFinish()
}
