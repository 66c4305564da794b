/*
 * Holds one news entry and also hands its thumbnail and title to XBanner through BaseBannerInfo,
 * so the same objects can fill a list and a banner.
 */
package com.wt.richcatcloud.model;

import com.stx.xhb.androidx.entity.BaseBannerInfo;

/**
 * One news entry from the server (parsed by Gson). content_type 1, 2, 3 is article, audio, video;
 * brief holds the list image URL. id is a String because NewsDetailsAct reads "newsId" as one.
 */
public class NewsInfo implements BaseBannerInfo {
    /**
     * The string fields start as "", so any field missing from the JSON reads as empty rather than
     * null.
     */
    private String id = "";
    /**
     * This is 0 when the JSON omits it, which is none of the listed content types.
     */
    private int content_type;
    private String thumbnail = "";
    private String title = "";
    private String showTypeTitle = "";
    private String views = "";
    private String brief = "";
    private String type = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getContent_type() {
        return content_type;
    }

    public void setContent_type(int content_type) {
        this.content_type = content_type;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShowTypeTitle() {
        return showTypeTitle;
    }

    public void setShowTypeTitle(String showTypeTitle) {
        this.showTypeTitle = showTypeTitle;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public Object getXBannerUrl() {
        // The banner shows thumbnail, not the brief image that the list uses.
        return thumbnail;
    }

    @Override
    public String getXBannerTitle() {
        return title;
    }
}
