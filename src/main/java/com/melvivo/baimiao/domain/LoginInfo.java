/*
 * Holds a login reply: an int code, a memo string and a LoginData value that pairs a token string
 * with a UserInfo object. LoginData is an inner, non-static class, so it is built from an existing
 * LoginInfo, as info.new LoginData(token, userInfo), and serializing it also writes that
 * LoginInfo.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 描述：登录返回的信息.
 */
public class LoginInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public String memo;
    /**
     * May be null; toString then prints value=null, since string concatenation turns a null
     * reference into the text null.
     */
    public LoginData value;

    public LoginInfo(int code, String memo, LoginData value) {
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

    public LoginData getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setValue(LoginData value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "LoginInfo{" +
                "code=" + code +
                ", memo='" + memo + '\'' +
                ", value=" + value +
                '}';
    }

    public class LoginData implements Serializable {
        public static final long serialVersionUID = 1L;
        public String token;
        /**
         * A non-null UserInfo must itself be Serializable for a LoginData holding it to serialize;
         * otherwise Java serialization throws NotSerializableException.
         */
        public UserInfo userInfo;

        public LoginData(String token, UserInfo userInfo) {
            this.token = token;
            this.userInfo = userInfo;
        }

        public String getToken() {
            return token;
        }

        public UserInfo getUserInfo() {
            return userInfo;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setUserInfo(UserInfo userInfo) {
            this.userInfo = userInfo;
        }

        @Override
        public String toString() {
            return "LoginData{" +
                    "token='" + token + '\'' +
                    ", userInfo=" + userInfo +
                    '}';
        }
    }
}
