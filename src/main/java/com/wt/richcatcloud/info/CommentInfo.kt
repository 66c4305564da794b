/*
 * A ProBean subclass that also implements BaseBannerInfo, so its instances can be handed to
 * XBanner, alongside plain mutable comment fields.
 */
package com.wt.richcatcloud.info

import com.stx.xhb.androidx.entity.BaseBannerInfo
import com.wt.richcatcloud.pro.ProBean

class CommentInfo : ProBean(), BaseBannerInfo {
    /**
     * The banner title is always empty, whatever title holds.
     */
    override fun getXBannerTitle(): String {
        return ""
    }

    /**
     * Returns an empty String rather than path or headimg, so the banner gets no URL from this
     * item.
     */
    override fun getXBannerUrl(): Any {
        return ""
    }

    var charge: Int      = 0
    var id: Int          = 0
    var state: Int       = 0
    var status: Int      = 0
    var type: Int        = 0
    var views: Int       = 0
    var title           = ""
    var username        = ""
    var headimg         = ""
    var content         = ""
    var score           = ""
    var create_time     = ""
    var path            = ""
}
