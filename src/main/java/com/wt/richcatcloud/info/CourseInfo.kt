/*
 * Plain mutable holder whose prices and counts are stored as strings, with a nested LawInfo and a
 * CommentInfo list.
 */
package com.wt.richcatcloud.info

import java.util.ArrayList

class CourseInfo {
    var title          = ""
    var selling_price  = ""
    var vip_price      = ""
    var market_price   = ""
    var list_chart     = ""
    var views          = ""
    var pic            = ""
    var network        = ""
    var introduce      = ""
    var one_type       = ""
    var two_type       = ""
    var one_level_type_text = ""
    var two_level_type_text = ""
    /**
     * Null until assigned, so readers must check before use.
     */
    var lecturer_info: LawInfo? = null
    /**
     * Uses CommentInfo as its element type; null rather than empty until set.
     */
    var chapter_list: ArrayList<CommentInfo>? = null
    var id: Int = 0
}
