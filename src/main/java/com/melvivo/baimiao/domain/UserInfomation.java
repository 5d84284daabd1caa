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

    public UserInfomation() {
    }

    public UserInfomation(int code, String message, UserInfo value) {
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

    public UserInfo getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(UserInfo value) {
        this.value = value;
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
