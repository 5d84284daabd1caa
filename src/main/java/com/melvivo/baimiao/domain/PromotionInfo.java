/*
 * Holds a promotion lookup reply: an int code, a message and one Promotion value, which stores 15
 * fields. These are several strings, a cash rate, two int counters and three long time values.
 * Both classes are Serializable. Promotion is an inner (non-static) class, so it is created
 * through an existing PromotionInfo and keeps a hidden reference to it, which means serializing a
 * Promotion on its own also writes its enclosing PromotionInfo. toString on the outer object nests
 * the Promotion's own printout under value.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 推广信息
 */
public class PromotionInfo implements Serializable {
    /**
     * This id covers the outer class only. Promotion declares none, so Java computes its id from
     * the class's current shape, and that id changes when its fields change.
     */
    public static final long serialVersionUID = 1L;
    /**
     * code and message are stored as given. Nothing here interprets code, so the caller decides
     * which values mean success.
     */
    public int code;
    public String message;
    /**
     * This can be null if it was constructed or set that way, in which case toString prints
     * value=null.
     */
    public Promotion value;

    public PromotionInfo (int code, String message, Promotion value) {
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

    public Promotion getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(Promotion value) {
        this.value = value;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return "PromotionInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }

    /**
     * Instances need an enclosing PromotionInfo, e.g. info.new Promotion(...), and the outer
     * reference is serialized along with the fields.
     */
    public class Promotion implements Serializable {
        public long id;
        public String title;
        public String status;
        public String about;
        public String promotionType;
        public String incomeType;
        /**
         * Stored as a raw double, with no scaling or range check.
         */
        public double cashRate;
        public String thumb;
        public String originalThumb;
        /**
         * hitNum and promotionNum are ints, so neither can hold a count above 2147483647.
         */
        public int hitNum;
        public int promotionNum;
        /**
         * deadline, updateTime and createdTime are plain longs, stored and printed without
         * conversion.
         */
        public long deadline;
        public long updateTime;
        public long createdTime;
        public String promotionChar;

        /**
         * The arguments are positional, and many neighbours share a type: title through incomeType
         * are five Strings, hitNum and promotionNum are ints, and deadline through createdTime are
         * three longs. A swapped pair among these compiles and stores the wrong values.
         */
        public Promotion (long id, String title, String status, String about, String promotionType, String incomeType,
                          double cashRate, String thumb, String originalThumb, int hitNum, int promotionNum, long deadline,
                          long updateTime, long createdTime, String promotionChar) {
            this.id = id;
            this.title = title;
            this.status = status;
            this.about = about;
            this.promotionType = promotionType;
            this.incomeType = incomeType;
            this.cashRate = cashRate;
            this.thumb = thumb;
            this.originalThumb = originalThumb;
            this.hitNum = hitNum;
            this.promotionNum = promotionNum;
            this.deadline = deadline;
            this.updateTime = updateTime;
            this.createdTime = createdTime;
            this.promotionChar = promotionChar;
        }

        public String getAbout() {
            return about;
        }

        public double getCashRate() {
            return cashRate;
        }

        public long getCreatedTime() {
            return createdTime;
        }

        public long getDeadline() {
            return deadline;
        }

        public int getHitNum() {
            return hitNum;
        }

        public long getId() {
            return id;
        }

        public String getIncomeType() {
            return incomeType;
        }

        public String getOriginalThumb() {
            return originalThumb;
        }

        public String getPromotionChar() {
            return promotionChar;
        }

        public int getPromotionNum() {
            return promotionNum;
        }

        public String getPromotionType() {
            return promotionType;
        }

        public String getStatus() {
            return status;
        }

        public String getThumb() {
            return thumb;
        }

        public String getTitle() {
            return title;
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public void setAbout(String about) {
            this.about = about;
        }

        public void setCashRate(double cashRate) {
            this.cashRate = cashRate;
        }

        public void setCreatedTime(long createdTime) {
            this.createdTime = createdTime;
        }

        public void setDeadline(long deadline) {
            this.deadline = deadline;
        }

        public void setHitNum(int hitNum) {
            this.hitNum = hitNum;
        }

        public void setId(long id) {
            this.id = id;
        }

        public void setIncomeType(String incomeType) {
            this.incomeType = incomeType;
        }

        public void setOriginalThumb(String originalThumb) {
            this.originalThumb = originalThumb;
        }

        public void setPromotionChar(String promotionChar) {
            this.promotionChar = promotionChar;
        }

        public void setPromotionNum(int promotionNum) {
            this.promotionNum = promotionNum;
        }

        public void setPromotionType(String promotionType) {
            this.promotionType = promotionType;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setThumb(String thumb) {
            this.thumb = thumb;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
        }

        /**
         * Lists all 15 fields in declaration order and quotes the String ones, so a title "A" and
         * a hitNum of 3 print as title='A' and hitNum=3.
         */
        @Override
        public String toString() {
            return "Promotion{" +
                    "id=" + id +
                    ", title='" + title + '\'' +
                    ", status='" + status + '\'' +
                    ", about='" + about + '\'' +
                    ", promotionType='" + promotionType + '\'' +
                    ", incomeType='" + incomeType + '\'' +
                    ", cashRate=" + cashRate +
                    ", thumb='" + thumb + '\'' +
                    ", originalThumb='" + originalThumb + '\'' +
                    ", hitNum=" + hitNum +
                    ", promotionNum=" + promotionNum +
                    ", deadline=" + deadline +
                    ", updateTime=" + updateTime +
                    ", createdTime=" + createdTime +
                    ", promotionChar='" + promotionChar + '\'' +
                    '}';
        }
    }
}
