/*
 * Mutable record of access token, expiry, refresh token, openid and scope.
 */
package com.wt.richcatcloud.utils.wxhelper.model;

public class WXAccessTokenInfo {

    public String access_token;
    public int expires_in;
    public String refresh_token;
    public String openid;
    public String scope;
}
