/*
 * Response carrying one UserInfo. Success is code 0 or below, so a test like code == 0 would treat
 * a negative success code as a failure. value stays null unless it is set.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 用户信息返回：code 为 0 或以下表示成功，value 为用户。
 */
public class UserInfomation implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public String message;
    public UserInfo value;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public UserInfo getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "UserInfomation{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }
}
