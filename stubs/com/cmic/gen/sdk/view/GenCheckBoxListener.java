// Replacement for the China Mobile one-click-login SDK (com.cmic.gen.sdk): login tapped with the terms box unticked.
package com.cmic.gen.sdk.view;

import android.content.Context;

import org.json.JSONObject;

public interface GenCheckBoxListener {
    void onLoginClick(Context context, JSONObject json);
}
