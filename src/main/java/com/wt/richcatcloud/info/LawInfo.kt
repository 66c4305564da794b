/*
 * Mutable ProBean subclass of string and integer fields, whose comment_list nests CommentInfo
 * items, the same type CourseInfo uses for its chapter list.
 */
package com.wt.richcatcloud.info

import com.wt.richcatcloud.pro.ProBean

import java.util.ArrayList

class LawInfo : ProBean() {
    var address         = ""
    /**
     * Null rather than an empty list until assigned, so callers must check before iterating.
     */
    var comment_list: ArrayList<CommentInfo>? = null
    var content         = ""
    var degree          = ""
    var headimg         = ""
    var help_num        = 0
    var id              = 0
    /**
     * Kept as an Int starting at 0, not a Boolean.
     */
    var is_collect      = 0
    var job             = ""
    var law_icon        = ""
    var mobile          = ""
    var nickname        = ""
    var license_no      = ""
    var license_img     = ""
    var license_year    = ""
    var unit_title      = ""
    var lawyer_id       = 0
    var order_num       = 0
    var realname        = ""
    var school          = ""
    var score           = ""
    var reply_content   = ""
    var sex             = ""
    var title           = ""
    var type1_title     = ""
    var type2_title     = ""
    var unit_id         = 0
    var views           = 0
    var create_time     = ""
    var service_time    = ""
    var issue_time      = ""
    /**
     * Declared val, the only read-only field here, so Kotlin code cannot reassign it after
     * construction.
     */
    val field_info      = ""
}
