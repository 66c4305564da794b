// Replaces AbsCallback of OkGo (com.lzy.okgo): Callback whose error and finish steps do nothing.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class AbsCallback<T> implements Callback<T> {
    @Override public void onError(Response<T> response) {
    }

    @Override public void onFinish() {
    }
}
