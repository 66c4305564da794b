// Replaces Callback of OkGo (com.lzy.okgo): result of a request, called on the main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public interface Callback<T> {
    /** Turns the raw answer into T; runs on the network thread. */
    T convertResponse(okhttp3.Response response) throws Exception;

    /** 2xx answers. */
    void onSuccess(Response<T> response);

    /** Other codes (body kept if any) and failures without an answer (body null). */
    void onError(Response<T> response);

    /** After onSuccess or onError. */
    void onFinish();
}
