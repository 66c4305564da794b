/*
 * Holds one tree node whose optional children list contains flat Child leaves.
 */
package com.wt.richcatcloud.info

import java.util.ArrayList

class Children {
    var id     = ""
    var name   = ""
    var title  = ""
    var children: ArrayList<Child>? = null

    class Child {
        var id       = ""
        var name     = ""
        var title    = ""
    }

}
