/*
 * String-only mutable holder in which every field defaults to empty, never null.
 */
package com.wt.richcatcloud.info

class WeiInfo {
    var appid=""
    var mch_id=""
    var nonce_str=""
    var prepay_id=""
    var result_code=""
    var return_code=""
    var return_msg=""

    var sign=""
    var trade_type=""
    var timestamp=""
}
