/*
 * Wraps a pairing reply as a status code, a message and a payload describing one pairing: an id,
 * token, url, code and two timestamps. The payload type is a non-static inner class, so each
 * WifiTransferPair is tied to an enclosing WifiTransferPairInfo and is created in Java code as
 * outer.new WifiTransferPair(...). Neither class implements Serializable, unlike the WxpayInfo and
 * YouDaoInfo wrappers in this package.
 */
package com.melvivo.baimiao.domain;

/**
 * WiFi 传输配对信息
 */
public class WifiTransferPairInfo {
    /**
     * The int status of the reply; this class stores it without reading any meaning into it.
     */
    public int code;
    public String message;
    public WifiTransferPair value;

    public WifiTransferPairInfo(int code, String message, WifiTransferPair value) {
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

    public WifiTransferPair getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(WifiTransferPair value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Nests the payload's own toString, or prints value=null when no payload is set.
        return "WifiTransferPairInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }

    /**
     * Being non-static, this class keeps an implicit reference to its enclosing
     * WifiTransferPairInfo and cannot be instantiated without one.
     */
    public class WifiTransferPair{
        public long id;
        public String token;
        public String url;
        /**
         * A String, unlike the outer int code; inside this class the name code refers to this
         * field and shadows the outer one.
         */
        public String code;
        public long updateTime;
        public long createdTime;

        public WifiTransferPair(long id, String token, String url, String code, long updateTime, long createdTime) {
            this.id = id;
            this.token = token;
            this.url = url;
            this.code = code;
            this.updateTime = updateTime;
            this.createdTime = createdTime;
        }

        public String getCode() {
            return code;
        }

        public long getCreatedTime() {
            return createdTime;
        }

        public long getId() {
            return id;
        }

        public String getToken() {
            return token;
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public String getUrl() {
            return url;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setCreatedTime(long createdTime) {
            this.createdTime = createdTime;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public void setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return "WifiTransferPair{" +
                    "id=" + id +
                    ", token='" + token + '\'' +
                    ", url='" + url + '\'' +
                    ", code='" + code + '\'' +
                    ", updateTime=" + updateTime +
                    ", createdTime=" + createdTime +
                    '}';
        }
    }
}
