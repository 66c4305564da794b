/*
 * Int codes for share kinds: link, network image, local image, or -1 when unknown.
 */
package com.wt.richcatcloud.utils.wxhelper.share;

public class ShareType {
    /**
     * 分享超链接
     */
    public static final int LINK = 0;
    /**
     * 分享网络图片
     */
    public static final int NETWORK_IMAGE = 1;
    /**
     * 分享本地图片
     */
    public static final int LOCAL_IMAGE = 2;
    /**
     * 未知
     */
    public static final int UNKOWN = -1;
}
