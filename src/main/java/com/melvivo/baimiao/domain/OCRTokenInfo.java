/*
 * Holds the reply to an OCR token request: an int code, a message and a TokenData value carrying
 * an access token, a refresh token and two expiry numbers. TokenData is an inner, non-static
 * class, so it is built from an existing OCRTokenInfo, as info.new TokenData(...), and serializing
 * it also writes the enclosing object. The class only stores and prints these values and never
 * compares the expiry numbers against a clock.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 描述：OCR申请的token信息.
 */
public class OCRTokenInfo implements Serializable {
    /**
     * Explicit version for the outer class only; TokenData declares none, so its version is
     * computed from its class shape and shifts whenever its fields change.
     */
    public static final long serialVersionUID = 1L;
    public int code;
    public String message;
    public TokenData value;

    public OCRTokenInfo(int code, String message, TokenData value) {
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

    public TokenData getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(TokenData value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "OCRTokenInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public class TokenData implements Serializable {
        /**
         * expires_in and expires_time are separate ints with nothing here tying one to the other,
         * so a caller sets both and keeps them consistent itself; neither is range-checked.
         */
        public int expires_in;
        public int expires_time;
        public String access_token;
        public String refresh_token;

        /**
         * Parameter order is the two expiry ints first, then access_token and refresh_token, so
         * swapping the two strings compiles without error and silently stores them in the wrong
         * fields.
         */
        public TokenData(int expires_in, int expires_time, String access_token, String refresh_token) {
            this.expires_in = expires_in;
            this.expires_time = expires_time;
            this.access_token = access_token;
            this.refresh_token = refresh_token;
        }

        public String getAccess_token() {
            return access_token;
        }

        public int getExpires_in() {
            return expires_in;
        }

        public int getExpires_time() {
            return expires_time;
        }

        public String getRefresh_token() {
            return refresh_token;
        }

        public void setAccess_token(String access_token) {
            this.access_token = access_token;
        }

        public void setExpires_in(int expires_in) {
            this.expires_in = expires_in;
        }

        public void setExpires_time(int expires_time) {
            this.expires_time = expires_time;
        }

        public void setRefresh_token(String refresh_token) {
            this.refresh_token = refresh_token;
        }

        @Override
        public String toString() {
            // Lists both expiry ints before the two token strings, each string wrapped in single
            // quotes and null printed as the text null.
            return "TokenData{" +
                    "expires_in=" + expires_in +
                    ", expires_time=" + expires_time +
                    ", access_token='" + access_token + '\'' +
                    ", refresh_token='" + refresh_token + '\'' +
                    '}';
        }
    }
}
