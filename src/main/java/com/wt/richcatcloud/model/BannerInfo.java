package com.wt.richcatcloud.model;

import com.stx.xhb.androidx.entity.BaseBannerInfo;

/**
 * One banner from the server (parsed by Gson) or built locally from an image path. linktype and
 * url tell BannerActionHelper where a tap leads.
 */
public class BannerInfo implements BaseBannerInfo {
    private String icon = "";
    private String title = "";
    private int linktype;
    private String url = "";

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLinktype() {
        return linktype;
    }

    public void setLinktype(int linktype) {
        this.linktype = linktype;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public Object getXBannerUrl() {
        return icon;
    }

    @Override
    public String getXBannerTitle() {
        return title;
    }
}
