package com.wt.richcatcloud.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Pattern;

/**
 * String helpers: HTML wrapping for WebViews, keyword colouring, phone masking and e-mail check.
 */
public class StringUtils {

    /** Wraps an HTML fragment in a page whose body text uses the given font size (px) and fits the screen width. */
    public static String getHtmlDataSetFontSize(String html, int size) {
        return getHtmlDataSetFontSizeAndColor(html, size, "#333333");
    }

    public static String getHtmlDataSetFontSizeAndColor(String html, int size, String color) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\">"
                + "<style>body{font-size:" + size + "px;color:" + color + ";word-wrap:break-word;margin:0;}"
                + "img{max-width:100%;height:auto;}</style></head><body>" + html + "</body></html>";
    }

    /** Colours every occurrence of each key in text. */
    public static CharSequence findSearch(int color, String text, String... keys) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        for (String key : keys) {
            if (key == null || key.isEmpty()) continue;
            int i = span.toString().indexOf(key);
            while (i >= 0) {
                span.setSpan(new ForegroundColorSpan(color), i, i + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                i = span.toString().indexOf(key, i + key.length());
            }
        }
        return span;
    }

    /** 13812345678 becomes 138****5678; shorter numbers are returned as they are. */
    public static String PhoneNumberFormat(String mobile) {
        if (mobile == null || mobile.length() < 11) return mobile;
        return mobile.substring(0, 3) + "****" + mobile.substring(7);
    }

    public static boolean isEmail(String s) {
        return s != null && Pattern.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", s);
    }
}
