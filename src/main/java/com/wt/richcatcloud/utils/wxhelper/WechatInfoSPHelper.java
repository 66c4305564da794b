/*
 * saveUserInfo writes each field of a user-info JSON object under its own SharedPreferences key,
 * and one static getter per key reads it back. The save method is package-private, and
 * WechatHelper calls it after a login succeeds. Every value is stored and returned as a string.
 */
package com.wt.richcatcloud.utils.wxhelper;

import com.valtavia.library.utils.SPUtils;

import org.json.JSONObject;

/**
 * The WeChat user info of the last authorisation, kept in SharedPreferences.
 */
public class WechatInfoSPHelper {

    private static final String UNIONID = "wechat_unionid";
    private static final String OPENID = "wechat_openid";
    private static final String NICKNAME = "wechat_nickname";
    private static final String HEADIMGURL = "wechat_headimgurl";
    private static final String SEX = "wechat_sex";

    /** Stores WeChat's sns/userinfo answer. */
    static void saveUserInfo(JSONObject info) {
        // optString stores an empty string for a missing field, so each save overwrites all five
        // keys, even the ones the new answer lacks. sex is stored in its string form.
        SPUtils.put(UNIONID, info.optString("unionid"));
        SPUtils.put(OPENID, info.optString("openid"));
        SPUtils.put(NICKNAME, info.optString("nickname"));
        SPUtils.put(HEADIMGURL, info.optString("headimgurl"));
        SPUtils.put(SEX, info.optString("sex"));
    }

    public static String getWechatUnionid() {
        return SPUtils.getString(UNIONID);
    }

    public static String getWechatOpenid() {
        return SPUtils.getString(OPENID);
    }

    public static String getWechatUserNickname() {
        return SPUtils.getString(NICKNAME);
    }

    public static String getWechatHeadimgurl() {
        return SPUtils.getString(HEADIMGURL);
    }

    public static String getWechatSex() {
        return SPUtils.getString(SEX);
    }
}
