/*
 * Announcement response: a code plus an optional Announcement with display text and a link. A null
 * value means no announcement. Check url on its own, since either string can be null when the
 * server leaves it out.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 公告返回：value 为空表示没有公告。
 */
public class AnnouncementInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public Announcement value;

    public int getCode() {
        return code;
    }

    public Announcement getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "AnnouncementInfo{" +
                "code=" + code +
                ", value=" + value +
                '}';
    }

    public static class Announcement implements Serializable {
        public String content;
        public String url;

        public String getContent() {
            return content;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            // Both strings are printed, and a null one shows as "null".
            return "Announcement{content='" + content + "', url='" + url + "'}";
        }
    }
}
