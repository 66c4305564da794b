// Replacement for the China Mobile one-click-login SDK (com.cmic.gen.sdk): back pressed on the auth page.
package com.cmic.gen.sdk.view;

public interface GenBackPressedListener {
    void onBackPressed();
}
