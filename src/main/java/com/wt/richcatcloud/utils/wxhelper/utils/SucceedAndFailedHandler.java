package com.wt.richcatcloud.utils.wxhelper.utils;

/**
 * The type of onSuccess's result depends on the operation, so callers must check it before
 * casting.
 */
public interface SucceedAndFailedHandler {
    /**
     * 业务处理成功，不同的操作会有不同的处理结果
     * @param result     有可能有数据，有可能没有数据，这里统一返回Object，使用者自己处理
     */
    void onSuccess(Object result);

    /**
     * 处理失败
     * @param errorCode    错误代码
     */
    void onFailure(int errorCode);
}
