// Replacement for the China Mobile one-click-login SDK (com.cmic.gen.sdk): result callback of getPhoneInfo/loginAuth.
package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

public interface GenTokenListener {
    void onGetTokenComplete(int requestCode, JSONObject result);
}
