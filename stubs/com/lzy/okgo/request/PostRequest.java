// Replaces PostRequest of OkGo (com.lzy.okgo): POST as a JSON text, a multipart body (files) or a form.
package com.lzy.okgo.request;

import java.io.File;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {
    private String json;
    private boolean multipart;

    public PostRequest(String url) {
        super(url);
    }

    /** The body becomes this JSON text; params are then not sent. */
    public PostRequest<T> upJson(String json) {
        this.json = json;
        return this;
    }

    /** Forces a multipart body even without files. */
    public PostRequest<T> isMultipart(boolean multipart) {
        this.multipart = multipart;
        return this;
    }

    @Override protected okhttp3.Request.Builder build() {
        RequestBody body;
        if (json != null) {
            body = RequestBody.create(MediaType.get("application/json;charset=utf-8"), json);
        } else if (multipart || !params.fileParamsMap.isEmpty()) {
            MultipartBody.Builder m = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> p : params.urlParamsMap.entrySet()) {
                m.addFormDataPart(p.getKey(), p.getValue());
            }
            for (Map.Entry<String, List<File>> p : params.fileParamsMap.entrySet()) {
                for (File f : p.getValue()) {
                    String type = URLConnection.guessContentTypeFromName(f.getName());
                    m.addFormDataPart(p.getKey(), f.getName(), RequestBody.create(
                            MediaType.get(type != null ? type : "application/octet-stream"), f));
                }
            }
            body = m.build();
        } else {
            FormBody.Builder f = new FormBody.Builder();
            for (Map.Entry<String, String> p : params.urlParamsMap.entrySet()) {
                f.add(p.getKey(), p.getValue());
            }
            body = f.build();
        }
        return new okhttp3.Request.Builder().url(url).post(body);
    }
}
