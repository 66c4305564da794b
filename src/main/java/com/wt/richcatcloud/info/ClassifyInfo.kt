/*
 * Flat holder: every field defaults to an empty string except chooseType, which starts at 0.
 */
package com.wt.richcatcloud.info

class ClassifyInfo {
    var id      = ""
    var title   = ""
    var pid     = ""
    var course  = ""
    var contract  = ""
    var service  = ""
    var consult  = ""
    var chooseType =0
}
