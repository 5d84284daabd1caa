/*
 * Recognition-count response: a code plus a UserInfo.Recognize value. UserInfo.setRecognize is the
 * setter through which such a value replaces the counts a user holds.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 识别次数返回：value 为用户当前的剩余次数，替换 UserInfo 里的 recognize。
 */
public class RecognizeInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public UserInfo.Recognize value;

    public int getCode() {
        return code;
    }

    public UserInfo.Recognize getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "RecognizeInfo{" +
                "code=" + code +
                ", value=" + value +
                '}';
    }
}
