/*
 * Holds one order record as 26 public fields with matching getters and setters. A positional
 * constructor fills every field, and toString prints them all in declaration order. The class is
 * Serializable with a fixed serialVersionUID, so Java serialization reads saved data back only
 * into a class that has the same id. No method checks or derives any value, so amounts, discounts
 * and times are stored exactly as passed.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 订单信息
 */
public class Order implements Serializable {
    /**
     * Because the id is fixed at 1L, adding or removing fields does not change it. Changing this
     * value makes earlier serialized Order data fail to load with InvalidClassException.
     */
    public static final long serialVersionUID = 1L;
    public long id;
    public String sn; //交易号
    public String status; //交易状态
    public String title;
    public String targetType;
    public long targetId;
    /**
     * amount and totalPrice are separate doubles. Nothing in this class computes either one from
     * discount, couponDiscount or coinAmount.
     */
    public double amount;
    public double totalPrice;
    public int isGift; //是否赠送
    public String giftTo;
    public double discountId;
    public double discount;
    public long refundId;
    public long userId;
    public String coupon;
    public double couponDiscount;
    public String payment;
    public double coinAmount;
    public double coinRate;
    public String priceType;
    public String bank;
    /**
     * paidTime and createdTime are plain longs with no unit conversion, so whatever the source
     * supplies is stored and printed unchanged.
     */
    public long paidTime;
    public String cashSn;
    public String note;
    public long createdTime;
    public String token;

    /**
     * The arguments are positional, and several neighbours share a type: amount and totalPrice,
     * discountId and discount, coinAmount and coinRate, sn through targetType, and priceType and
     * bank. Swapping two of them still compiles and silently stores the wrong value, so keep this
     * parameter order in step with the field list.
     */
    public Order (long id, String sn, String status, String title, String targetType, long targetId, double amount,
                  double totalPrice, int isGift, String giftTo, double discountId, double discount, long refundId,
                  long userId, String coupon, double couponDiscount, String payment, double coinAmount,
                  double coinRate, String priceType, String bank, long paidTime, String cashSn, String note,
                  long createdTime, String token) {
        this.id = id;
        this.sn = sn;
        this.status = status;
        this.title = title;
        this.targetType = targetType;
        this.targetId = targetId;
        this.amount = amount;
        this.totalPrice = totalPrice;
        this.isGift = isGift;
        this.giftTo = giftTo;
        this.discountId = discountId;
        this.discount = discount;
        this.refundId = refundId;
        this.userId = userId;
        this.coupon = coupon;
        this.couponDiscount = couponDiscount;
        this.payment = payment;
        this.coinAmount = coinAmount;
        this.coinRate = coinRate;
        this.priceType = priceType;
        this.bank = bank;
        this.paidTime = paidTime;
        this.cashSn = cashSn;
        this.note = note;
        this.createdTime = createdTime;
        this.token = token;
    }

    /**
     * The getters return the stored value as is. The String getters may return null, because
     * neither the constructor nor the setters reject null.
     */
    public double getAmount() {
        return amount;
    }

    public String getBank() {
        return bank;
    }

    public String getCashSn() {
        return cashSn;
    }

    public double getCoinAmount() {
        return coinAmount;
    }

    public double getCoinRate() {
        return coinRate;
    }

    public String getCoupon() {
        return coupon;
    }

    public double getCouponDiscount() {
        return couponDiscount;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public double getDiscount() {
        return discount;
    }

    public double getDiscountId() {
        return discountId;
    }

    public String getGiftTo() {
        return giftTo;
    }

    public long getId() {
        return id;
    }

    public int getIsGift() {
        return isGift;
    }

    public String getNote() {
        return note;
    }

    public long getPaidTime() {
        return paidTime;
    }

    public String getPayment() {
        return payment;
    }

    public String getPriceType() {
        return priceType;
    }

    public long getRefundId() {
        return refundId;
    }

    public String getSn() {
        return sn;
    }

    public String getStatus() {
        return status;
    }

    public long getTargetId() {
        return targetId;
    }

    public String getTargetType() {
        return targetType;
    }

    public String getTitle() {
        return title;
    }

    public String getToken() {
        return token;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * Each setter overwrites one field with no validation, so a negative amount or a null status
     * is stored unchanged.
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setCashSn(String cashSn) {
        this.cashSn = cashSn;
    }

    public void setCoinAmount(double coinAmount) {
        this.coinAmount = coinAmount;
    }

    public void setCoinRate(double coinRate) {
        this.coinRate = coinRate;
    }

    public void setCoupon(String coupon) {
        this.coupon = coupon;
    }

    public void setCouponDiscount(double couponDiscount) {
        this.couponDiscount = couponDiscount;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public void setDiscountId(double discountId) {
        this.discountId = discountId;
    }

    public void setGiftTo(String giftTo) {
        this.giftTo = giftTo;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIsGift(int isGift) {
        this.isGift = isGift;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPaidTime(long paidTime) {
        this.paidTime = paidTime;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public void setPriceType(String priceType) {
        this.priceType = priceType;
    }

    public void setRefundId(long refundId) {
        this.refundId = refundId;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * This is static, so it returns the same 1L for every Order and can be called without an
     * instance.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * String fields are wrapped in single quotes and numbers are not, so sn "A1" with amount 10
     * prints as sn='A1' and amount=10.0, and a null title prints as title='null'. Every field,
     * token included, appears in the output, so logging this string writes all of them.
     */
    @Override
    public String toString() {
        return "Order{" +
                "id=" + id +
                ", sn='" + sn + '\'' +
                ", status='" + status + '\'' +
                ", title='" + title + '\'' +
                ", targetType='" + targetType + '\'' +
                ", targetId=" + targetId +
                ", amount=" + amount +
                ", totalPrice=" + totalPrice +
                ", isGift=" + isGift +
                ", giftTo='" + giftTo + '\'' +
                ", discountId=" + discountId +
                ", discount=" + discount +
                ", refundId=" + refundId +
                ", userId=" + userId +
                ", coupon='" + coupon + '\'' +
                ", couponDiscount=" + couponDiscount +
                ", payment='" + payment + '\'' +
                ", coinAmount=" + coinAmount +
                ", coinRate=" + coinRate +
                ", priceType='" + priceType + '\'' +
                ", bank='" + bank + '\'' +
                ", paidTime=" + paidTime +
                ", cashSn='" + cashSn + '\'' +
                ", note='" + note + '\'' +
                ", createdTime=" + createdTime +
                ", token='" + token + '\'' +
                '}';
    }
}
