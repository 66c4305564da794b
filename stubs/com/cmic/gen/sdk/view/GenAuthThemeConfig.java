// Replacement for the China Mobile one-click-login SDK (com.cmic.gen.sdk): the auth page look. The page never opens in
// this stand-in (see GenAuthnHelper), so the builder keeps only the custom content view; the other setters are accepted.
package com.cmic.gen.sdk.view;

import android.view.View;

/**
 * Keeps only the custom content view. Every other Builder setter ignores its arguments and just
 * returns the builder, unlike the China Mobile SDK, whose config carries these settings (status
 * bar, number, login button, privacy text, check box and more) to its auth page.
 */
public class GenAuthThemeConfig {
    private final View mContentView;

    private GenAuthThemeConfig(Builder builder) {
        mContentView = builder.mContentView;
    }

    public View getContentView() {
        return mContentView;
    }

    public static class Builder {
        private View mContentView;

        public Builder setAuthContentView(View view) { mContentView = view; return this; }
        public Builder setStatusBar(int color, boolean lightMode) { return this; }
        public Builder setNavTextSize(int size) { return this; }
        public Builder setNavTextColor(int color) { return this; }
        public Builder setNavColor(int color) { return this; }
        public Builder setClauseLayoutResID(int layoutId, String backViewId) { return this; }
        public Builder setNumberSize(int size, boolean bold) { return this; }
        public Builder setNumberColor(int color) { return this; }
        public Builder setNumberOffsetX(int x) { return this; }
        public Builder setNumFieldOffsetY(int y) { return this; }
        public Builder setLogBtnText(String text) { return this; }
        public Builder setLogBtnText(String text, int color, int size, boolean bold) { return this; }
        public Builder setLogBtnTextColor(int color) { return this; }
        public Builder setLogBtnImgPath(String drawableName) { return this; }
        public Builder setLogBtnOffsetY(int y) { return this; }
        public Builder setLogBtn(int width, int height) { return this; }
        public Builder setLogBtnMargin(int left, int right) { return this; }
        public Builder setCheckTipText(String text) { return this; }
        public Builder setGenBackPressedListener(GenBackPressedListener listener) { return this; }
        public Builder setLogBtnClickListener(GenLoginClickListener listener) { return this; }
        public Builder setGenCheckBoxListener(GenCheckBoxListener listener) { return this; }
        public Builder setCheckedImgPath(String drawableName) { return this; }
        public Builder setUncheckedImgPath(String drawableName) { return this; }
        public Builder setCheckBoxImgPath(String checked, String unchecked, int width, int height) { return this; }
        public Builder setPrivacyState(boolean checked) { return this; }
        public Builder setPrivacyAlignment(String text, String name1, String url1, String name2, String url2,
                                           String name3, String url3, String name4, String url4) { return this; }
        public Builder setPrivacyText(int size, int textColor, int clauseColor, boolean center, boolean bold) { return this; }
        public Builder setClauseColor(int textColor, int clauseColor) { return this; }
        public Builder setPrivacyMargin(int left, int right) { return this; }
        public Builder setPrivacyOffsetY(int y) { return this; }
        public Builder setCheckBoxLocation(int location) { return this; }
        public Builder setAppLanguageType(int type) { return this; }
        public Builder setWindowBottom(int bottom) { return this; }
        public Builder setPrivacyBookSymbol(boolean show) { return this; }
        public Builder setBackButton(boolean show) { return this; }

        public GenAuthThemeConfig build() {
            return new GenAuthThemeConfig(this);
        }
    }
}
