package com.melvivo.baimiao.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 广告加载返回：value 为本次下发的广告。
 */
public class AdLoadInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public String message;
    public ArrayList<Advertising> value;

    public AdLoadInfo() {
    }

    public AdLoadInfo(int code, String message, ArrayList<Advertising> value) {
        this.code = code;
        this.message = message;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<Advertising> getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(ArrayList<Advertising> value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "AdLoadInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }
}
