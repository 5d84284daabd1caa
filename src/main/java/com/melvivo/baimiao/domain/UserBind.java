/*
 * Serializable bean for one account binding: a numeric id, a type string, a String source id, a
 * long target id, an openId, an access token, a refresh token, a username and two long timestamps.
 * The no-arg constructor supports filling the object field by field, and the full constructor
 * takes the values in declaration order. The getters and setters read and write the public fields
 * without checks. toString prints every field verbatim, token and refreshToken included.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

public class UserBind implements Serializable {

    public long id;
    public String type;
    public String fromId;
    /**
     * fromId is a String, but this target id is a long, so the two ends of a binding do not share
     * a type.
     */
    public long toId;
    public String openId;
    public String token;
    public String username;
    public String refreshToken;
    public long expiredTime;
    public long createdTime;

    public UserBind() {
    }

    /**
     * expiredTime and createdTime are adjacent long parameters, so swapping them compiles and
     * silently reverses the two times; the same holds for the run of String parameters openId,
     * token, username and refreshToken.
     */
    public UserBind(long id, String type, String fromId, long toId, String openId, String token, String username, String refreshToken, long expiredTime, long createdTime) {
        this.id = id;
        this.type = type;
        this.fromId = fromId;
        this.toId = toId;
        this.openId = openId;
        this.token = token;
        this.username = username;
        this.refreshToken = refreshToken;
        this.expiredTime = expiredTime;
        this.createdTime = createdTime;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getExpiredTime() {
        return expiredTime;
    }

    public String getFromId() {
        return fromId;
    }

    public long getId() {
        return id;
    }

    public String getOpenId() {
        return openId;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getToId() {
        return toId;
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setExpiredTime(long expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setToId(long toId) {
        this.toId = toId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        return "UserBind{" +
                "id=" + id +
                ", type='" + type + '\'' +
                ", fromId='" + fromId + '\'' +
                ", toId=" + toId +
                ", openId='" + openId + '\'' +
                ", token='" + token + '\'' +
                ", username='" + username + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", expiredTime=" + expiredTime +
                ", createdTime=" + createdTime +
                '}';
    }

    /**
     * Its position after the methods has no effect; the constant still fixes the stream identifier
     * at 1L.
     */
    public static final long serialVersionUID = 1L;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
