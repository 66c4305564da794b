/*
 * Mutable record extending ProBean, with no logic of its own. Each property defaults to an empty
 * string or zero, except userVip, which starts null.
 */
package com.wt.richcatcloud.info

import com.wt.richcatcloud.pro.ProBean

class UserInfo :ProBean(){
    var id = 0

    var bear_id = 0

    var invite_id = 0

    var createtime = ""

    var updatetime = ""

    var user_name = ""

    var user_avatar = ""

    var title = ""

    var remark = ""

    var price_text = ""

    var money = ""

    var coupon_status_text = ""

    var validtime_text = ""

    var token = ""

    var avatar = ""

    var username = ""

    var vipStatus = 0

    var price = ""

    var market_price = ""

    var viptime_text = ""

    var course = 0

    var nickname = ""

    var expiretime = ""

    /**
     * This is the only nullable property, so it must be null-checked before use.
     */
    var userVip: ClassifyInfo?=null

    var self_course = ""

    var self_contract = ""

    var self_service = ""

    var self_consult = ""
}
