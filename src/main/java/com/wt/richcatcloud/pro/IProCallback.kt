package com.wt.richcatcloud.pro

/**
 *页面回调
 */
interface IProCallback {
}
