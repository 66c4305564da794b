package com.valtavia.library.base;

import com.lzy.okgo.callback.StringCallback;

/** Request callback of the screens: the body as a String, delivered on the main thread. */
public abstract class BaseCallback extends StringCallback {
}
