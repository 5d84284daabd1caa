/*
 * Serializable envelope that pairs an int code and a memo string with an UpdateInfo payload.
 * toString nests the payload's own toString, and prints value=null when there is no payload.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

public class UpdateInfoMain implements Serializable {

    public static final long serialVersionUID = 1L; //序列化用

    public int code;
    public String memo;
    public UpdateInfo value;

    /**
     * No field is checked, so value may be null, and callers must test for that before reading the
     * update details.
     */
    public UpdateInfoMain(int code, String memo, UpdateInfo value) {
        this.code = code;
        this.memo = memo;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getMemo() {
        return memo;
    }

    public UpdateInfo getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setValue(UpdateInfo value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "UpdateInfoMain{" +
                "code=" + code +
                ", memo='" + memo + '\'' +
                ", value=" + value +
                '}';
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
