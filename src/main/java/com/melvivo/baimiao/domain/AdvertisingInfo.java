/*
 * Wraps a list of ads and filters it by slot. value starts as an empty list, but setValue can
 * replace it with null. filterAdType ignores value and works only on the list passed in.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 广告列表（缓存在 data_advertising 中）。
 */
public class AdvertisingInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public ArrayList<Advertising> value = new ArrayList<>();

    public ArrayList<Advertising> getValue() {
        return value;
    }

    public void setValue(ArrayList<Advertising> value) {
        this.value = value;
    }

    /**
     * 只留下广告位为 adType 的广告；会员不显示广告，得到空列表。返回新列表，不会为空。
     */
    public ArrayList<Advertising> filterAdType(List<Advertising> list, boolean vip, String adType) {
        ArrayList<Advertising> result = new ArrayList<>();
        // vip is checked before the loop, so a member gets an empty list even when matching ads
        // exist.
        if (list == null || vip) {
            return result;
        }
        for (Advertising advertising : list) {
            // A null adType matches nothing and null entries are skipped. For example, with adType
            // "AD_INDEX_LIST" and three ads of which one matches, the result holds that one ad, in
            // list order.
            if (advertising != null && adType != null && adType.equals(advertising.getAdType())) {
                result.add(advertising);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "AdvertisingInfo{" +
                "value=" + value +
                '}';
    }
}
