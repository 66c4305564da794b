// Replacement for the China Mobile one-click-login SDK (com.cmic.gen.sdk): callback for the auth page coming up.
package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

public interface GenPageInListener {
    void onPageIn(String resultCode, JSONObject result);
}
