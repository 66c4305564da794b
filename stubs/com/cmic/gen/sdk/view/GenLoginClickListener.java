// Replacement for the China Mobile one-click-login SDK (com.cmic.gen.sdk): taps on the auth page's login button.
package com.cmic.gen.sdk.view;

import android.content.Context;

import org.json.JSONObject;

public interface GenLoginClickListener {
    void onLoginClickStart(Context context, JSONObject json);

    void onLoginClickComplete(Context context, JSONObject json);
}
