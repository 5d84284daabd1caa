package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 识别次数返回：value 为用户当前的剩余次数，替换 UserInfo 里的 recognize。
 */
public class RecognizeInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public String message;
    public UserInfo.Recognize value;

    public RecognizeInfo() {
    }

    public RecognizeInfo(int code, String message, UserInfo.Recognize value) {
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

    public UserInfo.Recognize getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(UserInfo.Recognize value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "RecognizeInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }
}
