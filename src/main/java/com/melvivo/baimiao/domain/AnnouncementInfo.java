package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 公告返回：value 为空表示没有公告。
 */
public class AnnouncementInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public String message;
    public Announcement value;

    public AnnouncementInfo() {
    }

    public AnnouncementInfo(int code, String message, Announcement value) {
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

    public Announcement getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(Announcement value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "AnnouncementInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }

    public static class Announcement implements Serializable {
        public String content;
        public String url;

        public Announcement() {
        }

        public Announcement(String content, String url) {
            this.content = content;
            this.url = url;
        }

        public String getContent() {
            return content;
        }

        public String getUrl() {
            return url;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return "Announcement{content='" + content + "', url='" + url + "'}";
        }
    }
}
