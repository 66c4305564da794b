/*
 * Abstract presenter base for the app that adds nothing to BasePresenter.
 */
package com.wt.richcatcloud.pro

import com.valtavia.library.base.BasePresenter

abstract class ProPresenter : BasePresenter() {

}
