/*
 * STS response for OSS uploads, nested three levels deep: the response holds StsValue, which holds
 * Credentials with the key id, the secret and the security token. None of these fields is
 * initialised, so any level may be null. A caller reaching the token must check value and
 * credentials first.
 */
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

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public StsValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Printing the whole response reaches Credentials.toString, which prints only the key id.
        return "AliyunOssStsInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }

    public static class StsValue implements Serializable {
        public Credentials credentials;

        public Credentials getCredentials() {
            return credentials;
        }

        @Override
        public String toString() {
            return "StsValue{credentials=" + credentials + "}";
        }
    }

    /**
     * Temporary credentials need all three strings together. The security token is what sets them
     * apart from a long-term key pair, so passing only the id and the secret is not enough.
     */
    public static class Credentials implements Serializable {
        public String accessKeyId;
        public String accessKeySecret;
        public String securityToken;

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getAccessKeySecret() {
            return accessKeySecret;
        }

        public String getSecurityToken() {
            return securityToken;
        }

        @Override
        public String toString() {
            // The secret and the token are left out.
            return "Credentials{accessKeyId='" + accessKeyId + "'}";
        }
    }
}
