// Replaces OkGo (com.lzy.okgo), the HTTP client wrapper: builds requests and hands them on to OkHttp 3.
package com.lzy.okgo;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class OkGo {
    private static final OkGo INSTANCE = new OkGo();
    private final Handler delivery = new Handler(Looper.getMainLooper());
    private final LinkedHashMap<String, String> commonHeaders = new LinkedHashMap<>();
    private OkHttpClient client;

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public static <T> PostRequest<T> post(String url) {
        return new PostRequest<>(url);
    }

    /** Called once by the Application before any request. */
    public OkGo init(Application app) {
        client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).build();
        return this;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    /** Main-thread handler the callbacks run on. */
    public Handler getDelivery() {
        return delivery;
    }

    /** Sent with every request; a later value for the same name replaces the earlier one. */
    public void addCommonHeaders(HttpHeaders headers) {
        commonHeaders.putAll(headers.headersMap);
    }

    public LinkedHashMap<String, String> getCommonHeaders() {
        return commonHeaders;
    }

    /** Cancels the requests of this tag; their callbacks are not called any more. */
    public void cancelTag(Object tag) {
        List<Call> calls = new ArrayList<>(client.dispatcher().queuedCalls());
        calls.addAll(client.dispatcher().runningCalls());
        for (Call c : calls) {
            if (tag.equals(c.request().tag())) {
                c.cancel();
            }
        }
    }
}
