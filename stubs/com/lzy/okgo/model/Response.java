// Replaces Response of OkGo (com.lzy.okgo): the converted body with HTTP status code and message.
package com.lzy.okgo.model;

public class Response<T> {
    private final T body;
    private final int code;
    private final String message;

    /** code is -1 when no HTTP answer came (network failure); message then tells the cause. */
    public Response(T body, int code, String message) {
        this.body = body;
        this.code = code;
        this.message = message;
    }

    public T body() {
        return body;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }
}
