/*
 * Holds the user profile, login state, remaining counts and membership. MainApplication keeps one
 * instance and saves it to SharedPreferences as Gson JSON, so the public field names are the keys
 * of that saved JSON. Renaming a field means a saved user loads with that field at its default.
 * Only recognize has a setter, so the counts are the one part updated in place; anything else
 * changes by replacing the whole user.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 用户信息。login 为 false 的是未登录设备的用户；recognize 为剩余识别次数；vip 为空表示不是会员。
 */
public class UserInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    /**
     * MainApplication.getCurrentUserId returns 0 when no user is held, so an id of 0 also stands
     * for no user.
     */
    public long id;
    public String nickname;
    public String largeAvatar;
    public String smallAvatar;
    public String gender; // 性别代码
    /**
     * An int of seconds tops out at 2147483647. Multiply as a long, for example birthday * 1000L,
     * to get milliseconds without overflow.
     */
    public int birthday; // 生日，Unix 秒
    public String verifiedMobile;
    public String email;
    public boolean bindMobile;
    public boolean bindEmail;
    public UserBind weChatBind; // 未绑定时为空
    /**
     * MainApplication.isUserLoggedIn needs both a held user and login true, so a user with login
     * false still has an id but counts as logged out.
     */
    public boolean login;
    public Recognize recognize;
    public UserVip vip;

    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getLargeAvatar() {
        return largeAvatar;
    }

    public String getSmallAvatar() {
        return smallAvatar;
    }

    public String getGender() {
        return gender;
    }

    public int getBirthday() {
        return birthday;
    }

    public String getVerifiedMobile() {
        return verifiedMobile;
    }

    public String getEmail() {
        return email;
    }

    public boolean isBindMobile() {
        return bindMobile;
    }

    public boolean isBindEmail() {
        return bindEmail;
    }

    public UserBind getWeChatBind() {
        return weChatBind;
    }

    public boolean isLogin() {
        return login;
    }

    public Recognize getRecognize() {
        return recognize;
    }

    public UserVip getVip() {
        return vip;
    }

    public void setRecognize(Recognize recognize) {
        this.recognize = recognize;
    }

    @Override
    public String toString() {
        // Avatars, contact details and bindings are left out. Only id, nickname, gender, birthday,
        // login and the nested Recognize and vip are printed.
        return "UserInfo{" +
                "id=" + id +
                ", nickname='" + nickname + '\'' +
                ", gender='" + gender + '\'' +
                ", birthday=" + birthday +
                ", login=" + login +
                ", recognize=" + recognize +
                ", vip=" + vip +
                '}';
    }

    /**
     * 剩余识别次数。-100 表示不限次数；recognizeTranslateAll 不为 0 表示可以全文翻译。
     */
    public static class Recognize implements Serializable {
        public static final long serialVersionUID = 1L;
        /**
         * A test such as remainNormal > 0 treats the unlimited value -100 as none left, so check
         * for -100 first. The same holds for the other counts.
         */
        public int remainNormal; // 单张识别
        public int remainBatch; // 批量识别
        public int remainTranslate; // 翻译
        public int recognizeTranslateAll; // 全文翻译
        public int remainShare; // 分享可再得的次数

        public int getRemainNormal() {
            return remainNormal;
        }

        public int getRemainBatch() {
            return remainBatch;
        }

        public int getRemainTranslate() {
            return remainTranslate;
        }

        public int getRecognizeTranslateAll() {
            return recognizeTranslateAll;
        }

        public int getRemainShare() {
            return remainShare;
        }

        @Override
        public String toString() {
            return "Recognize{" +
                    "remainNormal=" + remainNormal +
                    ", remainBatch=" + remainBatch +
                    ", remainTranslate=" + remainTranslate +
                    ", recognizeTranslateAll=" + recognizeTranslateAll +
                    ", remainShare=" + remainShare +
                    '}';
        }
    }
}
