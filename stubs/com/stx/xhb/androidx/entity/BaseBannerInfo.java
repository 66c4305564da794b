// Replaces XBanner's BaseBannerInfo (com.stx.xhb.androidx.entity): what a banner item offers XBanner.
package com.stx.xhb.androidx.entity;

public interface BaseBannerInfo {
    Object getXBannerUrl();

    String getXBannerTitle();
}
