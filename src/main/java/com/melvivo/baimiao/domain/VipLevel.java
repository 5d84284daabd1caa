/*
 * Describes one membership tier as a serializable value object. It holds display data (name, icon,
 * picture, description), prices, usage quotas for recognition and PDF work, and several int-valued
 * flags. It is the type a UserVip points to through its level field, and its toString is what
 * appears inside UserVip's printed form. Every field is public with a matching getter and setter,
 * and no method checks or derives anything, so a value read back is exactly the last one written.
 * Flags such as enabled, canUpgrade, gived and isSubscribe are plain ints whose meaning this code
 * does not fix.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * Uses default Java serialization with the public constant as its version stamp. Every field type
 * here is a primitive or String, so serializing a VipLevel needs no other class to be
 * serializable.
 */
public class VipLevel implements Serializable {
    /**
     * 序列号
     */
    public static final long serialVersionUID = 1L;
    /** vip id */
    public long id;
    /** vip seq */
    public int seq;
    /** vip 名称 */
    public String name;
    /** vip icon */
    public String icon;
    /** vip 详情图 */
    public String picture;
    /** vip 月价 */
    public double monthPrice;
    /** vip 年价 */
    public double yearPrice;
    /** 优惠券使用后金额 */
    public double afterCouponAmount;
    /** 优惠券类型 */
    public String couponType;
    /** vip 描述 */
    public String description;
    /** 普通识别数 */
    public int recognizeNormal;
    /** 批量识别数 */
    public int recognizeBatch;
    /** 普通识别并翻译数量 */
    public int recognizeTranslate;
    /** 多列识别并翻译数量 */
    public int recognizeTranslateAll;
    /** 是否可用 */
    public int enabled;
    /** 创建时间 */
    public double createdTime;
    /** vip 最大比率 */
    public int maxRate;
    /** vip 可以普通升级 */
    public int canUpgrade;
    /** vip 是否赠送 */
    public int gived;
    /** vip 是否订阅 */
    public int isSubscribe;
    /** vip 可以通过订阅升级的金额 */
    public double upgradeSubscribePrice;
    /** vip pdf 次数 */
    public int pdfTransCount;
    /** vip pdf 翻译次数 */
    public int pdfTranslateCount;

    /**
     * Sets all twenty-three fields in declaration order with no validation. Long runs of
     * same-typed parameters let a misordered call compile without error. recognizeNormal,
     * recognizeBatch, recognizeTranslate, recognizeTranslateAll and enabled are five ints in a
     * row, and monthPrice, yearPrice and afterCouponAmount are three doubles in a row.
     */
    public VipLevel(long id, int seq, String name, String icon, String picture, double monthPrice, double yearPrice, double afterCouponAmount, String couponType, String description, int recognizeNormal, int recognizeBatch, int recognizeTranslate, int recognizeTranslateAll, int enabled, double createdTime, int maxRate, int canUpgrade, int gived, int isSubscribe, double upgradeSubscribePrice, int pdfTransCount, int pdfTranslateCount) {
        this.id = id;
        this.seq = seq;
        this.name = name;
        this.icon = icon;
        this.picture = picture;
        this.monthPrice = monthPrice;
        this.yearPrice = yearPrice;
        // afterCouponAmount and couponType are stored on their own; nothing here computes a
        // discounted amount from monthPrice or yearPrice.
        this.afterCouponAmount = afterCouponAmount;
        this.couponType = couponType;
        this.description = description;
        this.recognizeNormal = recognizeNormal;
        this.recognizeBatch = recognizeBatch;
        this.recognizeTranslate = recognizeTranslate;
        this.recognizeTranslateAll = recognizeTranslateAll;
        this.enabled = enabled;
        // createdTime is a double in this class, unlike the long createdTime of UserVip, so code
        // moving timestamps between the two must convert.
        this.createdTime = createdTime;
        this.maxRate = maxRate;
        this.canUpgrade = canUpgrade;
        this.gived = gived;
        this.isSubscribe = isSubscribe;
        // upgradeSubscribePrice is a stored figure like the other prices; no method relates it to
        // isSubscribe or canUpgrade.
        this.upgradeSubscribePrice = upgradeSubscribePrice;
        this.pdfTransCount = pdfTransCount;
        this.pdfTranslateCount = pdfTranslateCount;
    }

    public double getAfterCouponAmount() {
        return afterCouponAmount;
    }

    public int getCanUpgrade() {
        return canUpgrade;
    }

    public String getCouponType() {
        return couponType;
    }

    /**
     * Returns a double, so a caller expecting the long that UserVip.getCreatedTime gives needs a
     * conversion.
     */
    public double getCreatedTime() {
        return createdTime;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the raw int flag; callers decide which values count as enabled.
     */
    public int getEnabled() {
        return enabled;
    }

    public int getGived() {
        return gived;
    }

    public String getIcon() {
        return icon;
    }

    public long getId() {
        return id;
    }

    public int getIsSubscribe() {
        return isSubscribe;
    }

    public int getMaxRate() {
        return maxRate;
    }

    public double getMonthPrice() {
        return monthPrice;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    /**
     * pdfTransCount and pdfTranslateCount are separate fields with near-identical names; this
     * getter returns pdfTransCount only.
     */
    public int getPdfTransCount() {
        return pdfTransCount;
    }

    public int getPdfTranslateCount() {
        return pdfTranslateCount;
    }

    public int getRecognizeBatch() {
        return recognizeBatch;
    }

    public int getRecognizeNormal() {
        return recognizeNormal;
    }

    public int getRecognizeTranslate() {
        return recognizeTranslate;
    }

    public int getRecognizeTranslateAll() {
        return recognizeTranslateAll;
    }

    /**
     * seq is a plain int and no ordering is enforced here; any sorting of tiers by it happens
     * outside this class.
     */
    public int getSeq() {
        return seq;
    }

    public double getUpgradeSubscribePrice() {
        return upgradeSubscribePrice;
    }

    public double getYearPrice() {
        return yearPrice;
    }

    public void setAfterCouponAmount(double afterCouponAmount) {
        this.afterCouponAmount = afterCouponAmount;
    }

    public void setCanUpgrade(int canUpgrade) {
        this.canUpgrade = canUpgrade;
    }

    public void setCouponType(String couponType) {
        this.couponType = couponType;
    }

    public void setCreatedTime(double createdTime) {
        this.createdTime = createdTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public void setGived(int gived) {
        this.gived = gived;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsSubscribe(int isSubscribe) {
        this.isSubscribe = isSubscribe;
    }

    public void setMaxRate(int maxRate) {
        this.maxRate = maxRate;
    }

    public void setMonthPrice(double monthPrice) {
        this.monthPrice = monthPrice;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPdfTransCount(int pdfTransCount) {
        this.pdfTransCount = pdfTransCount;
    }

    public void setPdfTranslateCount(int pdfTranslateCount) {
        this.pdfTranslateCount = pdfTranslateCount;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setRecognizeBatch(int recognizeBatch) {
        this.recognizeBatch = recognizeBatch;
    }

    public void setRecognizeNormal(int recognizeNormal) {
        this.recognizeNormal = recognizeNormal;
    }

    public void setRecognizeTranslate(int recognizeTranslate) {
        this.recognizeTranslate = recognizeTranslate;
    }

    public void setRecognizeTranslateAll(int recognizeTranslateAll) {
        this.recognizeTranslateAll = recognizeTranslateAll;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setUpgradeSubscribePrice(double upgradeSubscribePrice) {
        this.upgradeSubscribePrice = upgradeSubscribePrice;
    }

    public void setYearPrice(double yearPrice) {
        this.yearPrice = yearPrice;
    }

    @Override
    public String toString() {
        // Concatenates all twenty-three fields in declaration order and quotes the String ones. A
        // null String shows as 'null', and every other field is a primitive, so building this text
        // does not throw on unset data.
        return "VipLevel{" +
                "id=" + id +
                ", seq=" + seq +
                ", name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                ", picture='" + picture + '\'' +
                ", monthPrice=" + monthPrice +
                ", yearPrice=" + yearPrice +
                ", afterCouponAmount=" + afterCouponAmount +
                ", couponType='" + couponType + '\'' +
                ", description='" + description + '\'' +
                ", recognizeNormal=" + recognizeNormal +
                ", recognizeBatch=" + recognizeBatch +
                ", recognizeTranslate=" + recognizeTranslate +
                ", recognizeTranslateAll=" + recognizeTranslateAll +
                ", enabled=" + enabled +
                ", createdTime=" + createdTime +
                ", maxRate=" + maxRate +
                ", canUpgrade=" + canUpgrade +
                ", gived=" + gived +
                ", isSubscribe=" + isSubscribe +
                ", upgradeSubscribePrice=" + upgradeSubscribePrice +
                ", pdfTransCount=" + pdfTransCount +
                ", pdfTranslateCount=" + pdfTranslateCount +
                '}';
    }

    /**
     * Static accessor for the serialization version constant; editing that constant makes
     * previously serialized VipLevel data fail to load.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
