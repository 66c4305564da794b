// Replaces the request base of OkGo (com.lzy.okgo): tag, params, headers and the asynchronous call.
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;

public abstract class Request<T, R extends Request<T, R>> {
    protected final String url;
    protected Object tag;
    protected HttpParams params = new HttpParams();

    protected Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(HttpParams params) {
        // This stub replaces the whole parameter set, whereas OkGo's params(HttpParams) merges the
        // given params into those already on the request.
        this.params = params;
        return (R) this;
    }

    /** The OkHttp request with url, method and body. */
    protected abstract okhttp3.Request.Builder build();

    /** Sends the request; the callback runs on the main thread unless the call is cancelled first. */
    public void execute(Callback<T> callback) {
        // OkGo calls the callback's onStart before sending, but this stub never does; it also adds
        // the common headers but not OkGo's common params.
        okhttp3.Request.Builder b = build().tag(tag);
        for (Map.Entry<String, String> h : OkGo.getInstance().getCommonHeaders().entrySet()) {
            b.header(h.getKey(), h.getValue());
        }
        OkGo.getInstance().getOkHttpClient().newCall(b.build()).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException e) {
                deliver(call, callback, new Response<>(null, -1, e.toString()), false);
            }

            @Override public void onResponse(Call call, okhttp3.Response resp) {
                try {
                    boolean ok = resp.isSuccessful();
                    // An error without a body reaches onError with body null.
                    boolean empty = resp.body() == null || resp.peekBody(1).contentLength() == 0;
                    T body = !ok && empty ? null : callback.convertResponse(resp);
                    deliver(call, callback, new Response<>(body, resp.code(), resp.message()), ok);
                } catch (Exception e) {
                    deliver(call, callback, new Response<>(null, resp.code(), e.toString()), false);
                } finally {
                    resp.close();
                }
            }
        });
    }

    private void deliver(Call call, Callback<T> callback, Response<T> r, boolean ok) {
        OkGo.getInstance().getDelivery().post(() -> {
            if (call.isCanceled()) {
                return;
            }
            if (ok) {
                callback.onSuccess(r);
            } else {
                callback.onError(r);
            }
            callback.onFinish();
        });
    }
}
