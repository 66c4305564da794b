/*
 * Top level of a three-level tree; children stays null until assigned.
 */
package com.wt.richcatcloud.info

import java.util.ArrayList

class CityInfo {
    var id = ""
    var title = ""
    var name = ""
    var children: ArrayList<Children>? = null
}
