/*
 * Holds an ad-load response: an int code and the list of ads. MainApplication.setAdLoadInfo writes
 * the whole object as JSON under "data_advertising".
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 广告加载返回：value 为本次下发的广告。
 */
public class AdLoadInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public ArrayList<Advertising> value;

    public int getCode() {
        return code;
    }

    public ArrayList<Advertising> getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Printing value calls each Advertising's own toString in turn.
        return "AdLoadInfo{" +
                "code=" + code +
                ", value=" + value +
                '}';
    }
}
