/*
 * Plain data record for one ad, with public fields and getters only. AdvertisingInfo.filterAdType
 * picks records by an exact, case-sensitive match on adType, so an ad whose slot differs only in
 * case or spacing is left out.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 广告。adType 为广告位（如 "AD_INDEX_LIST"、"AD_HISTORY_LIST"），appPosition 为它在列表中的位置。
 */
public class Advertising implements Serializable {
    public static final long serialVersionUID = 1L;
    public int id;
    public String adType;
    public String url; // 点击打开的网页
    public String thumb; // 图片
    public int appPosition;

    public int getId() {
        return id;
    }

    public String getAdType() {
        return adType;
    }

    public String getUrl() {
        return url;
    }

    public String getThumb() {
        return thumb;
    }

    public int getAppPosition() {
        return appPosition;
    }

    @Override
    public String toString() {
        // Lists every field, with adType, url and thumb in quotes.
        return "Advertising{" +
                "id=" + id +
                ", adType='" + adType + '\'' +
                ", url='" + url + '\'' +
                ", thumb='" + thumb + '\'' +
                ", appPosition=" + appPosition +
                '}';
    }
}
