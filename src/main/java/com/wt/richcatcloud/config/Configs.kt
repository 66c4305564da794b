/*
 * Keeps the login and sharing credentials and the key names as private top-level constants, and
 * exposes them only through the Configs companion object: as getter functions and, for five keys,
 * also as properties that return the same strings.
 */
package com.wt.richcatcloud.config

/**
 * Credentials for the login, WeChat and QQ services; because they are private, other code reaches
 * them only through the getters below.
 */
private const val LOGIN_APPID = "LOGIN_APPID_PLACEHOLDER"                 // 第三方APPID
private const val LOGIN_APPKEY = "LOGIN_APPKEY_PLACEHOLDER"             // 第三方APPKEY
private const val WX_APPID = "WX_APPID_PLACEHOLDER"              // 微信权限APPID
private const val WX_APPSECRET = "WX_APPSECRET_PLACEHOLDER"            // 微信权限APPSECRET
private const val QQ_APPID = "QQ_APPID_PLACEHOLDER"                  // QQ权限APPID
private const val QQ_APP_AUTHORITIES = ""   // QQ权限APP_AUTHORITIES
/**
 * These are key names, not values: each string names an entry, such as the login flag or the
 * token.
 */
private const val isFirstLaunch = "isFirstLaunch"                 //是否是初次启动
private const val isAgreement = "isAgreement"                     //是否同意使用協議
private const val isLogin = "isLogin"                             //是否登录
private const val USER_INFO = "userInfo"                          //登录用户详细信息(全部)
private const val UID = "uid"                                     //登录用户ID
private const val TOKEN = "token"                                 //登录用户凭证
private const val INDEX_POSITION = "indexPosition"                //定位

class Configs {
    companion object Keys {
        fun getLOGIN_APPID()= LOGIN_APPID
        fun getLOGIN_APPKEY()= LOGIN_APPKEY
        fun getWX_APPID()=WX_APPID
        fun getWX_APPSECRET()= WX_APPSECRET
        fun getQQ_APPID()= QQ_APPID
        fun getQQ_APP_AUTHORITIES()= QQ_APP_AUTHORITIES
        fun isFirstLaunch()= isFirstLaunch
        fun isAgreement()= isAgreement
        fun isLogin()= isLogin
        fun getUSER_INFO()= USER_INFO
        fun getUID()= UID
        fun getTOKEN()= TOKEN
        fun getINDEX_POSITION() = INDEX_POSITION
        // The same key names as properties, the way the Kotlin callers read them (Configs.UID, Configs.isLogin).
        @get:JvmName("isFirstLaunchKey") val isFirstLaunch get() = com.wt.richcatcloud.config.isFirstLaunch
        @get:JvmName("isLoginKey") val isLogin get() = com.wt.richcatcloud.config.isLogin
        @get:JvmName("userInfoKey") val USER_INFO get() = com.wt.richcatcloud.config.USER_INFO
        @get:JvmName("uidKey") val UID get() = com.wt.richcatcloud.config.UID
        @get:JvmName("tokenKey") val TOKEN get() = com.wt.richcatcloud.config.TOKEN
    }
}
