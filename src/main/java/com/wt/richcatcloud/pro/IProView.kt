package com.wt.richcatcloud.pro

import com.valtavia.library.base.IBaseView

/**
 *Mvp模式View基类
 */
interface IProView : IBaseView {

}
