// Replacement for the Hyphenate IM SDK's callback (com.hyphenate): the result of an IM call such as login.
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);
}
