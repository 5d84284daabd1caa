package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 阿里云 OSS 临时授权（STS）返回：value.credentials 为上传用的临时密钥。
 */
public class AliyunOssStsInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public String message;
    public StsValue value;

    public AliyunOssStsInfo() {
    }

    public AliyunOssStsInfo(int code, String message, StsValue value) {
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

    public StsValue getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(StsValue value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "AliyunOssStsInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }

    public static class StsValue implements Serializable {
        public Credentials credentials;

        public StsValue() {
        }

        public StsValue(Credentials credentials) {
            this.credentials = credentials;
        }

        public Credentials getCredentials() {
            return credentials;
        }

        public void setCredentials(Credentials credentials) {
            this.credentials = credentials;
        }

        @Override
        public String toString() {
            return "StsValue{credentials=" + credentials + "}";
        }
    }

    public static class Credentials implements Serializable {
        public String accessKeyId;
        public String accessKeySecret;
        public String securityToken;
        public String expiration;

        public Credentials() {
        }

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getAccessKeySecret() {
            return accessKeySecret;
        }

        public String getSecurityToken() {
            return securityToken;
        }

        public String getExpiration() {
            return expiration;
        }

        public void setAccessKeyId(String accessKeyId) {
            this.accessKeyId = accessKeyId;
        }

        public void setAccessKeySecret(String accessKeySecret) {
            this.accessKeySecret = accessKeySecret;
        }

        public void setSecurityToken(String securityToken) {
            this.securityToken = securityToken;
        }

        public void setExpiration(String expiration) {
            this.expiration = expiration;
        }

        @Override
        public String toString() {
            // The secret and the token are left out.
            return "Credentials{accessKeyId='" + accessKeyId + "', expiration='" + expiration + "'}";
        }
    }
}
