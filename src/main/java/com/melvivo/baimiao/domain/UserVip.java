/*
 * Holds one user's membership record as a plain serializable object: the member level, when it
 * runs out, how it was bought and who created it. Every field is public and also has a getter and
 * setter, so a direct field write and a setter call change the same state, and neither checks the
 * value. The nested VipLevel is kept next to levelId, is printed inside toString and is written
 * with the record by default Java serialization. Nothing here keeps the two level values in
 * agreement.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 用户会员表
 */
public class UserVip implements Serializable {
    /**
     * 序列号
     */
    public static final long serialVersionUID = 1L;

    public long id;
    public long userId; // 用户 id
    public long levelId; // 会员等级
    public long deadline; // 到期时间
    public String boughtType; // 购买类型
    public long boughtTime; // 购买时间
    public long boughtDuration; // 购买时长
    public String boughtUnit; // 购买时长单位
    public double boughtAmount; // 购买金额
    public long orderId; // 订单ID
    /**
     * Stored as an int, not a boolean; the class accepts any number and gives no meaning to
     * particular values.
     */
    public int deadlineNotified; // 到期是否已经通知

    public long operatorId; // 操作人
    public long createdTime; // 创建时间

    /**
     * Held by reference next to levelId; setting one leaves the other as it was, so getLevel and
     * getLevelId can disagree unless both are set together.
     */
    public VipLevel level;

    /**
     * The only constructor, taking all fourteen values in field order; with no no-arg form, every
     * instance is built with each field given. References such as boughtType and level are stored
     * as passed, with no null check. id, userId, levelId and deadline are four longs in a row, so
     * a swapped argument still compiles.
     */
    public UserVip(long id, long userId, long levelId, long deadline, String boughtType, long boughtTime, long boughtDuration, String boughtUnit, double boughtAmount, long orderId, int deadlineNotified, long operatorId, long createdTime, VipLevel level) {
        this.id = id;
        this.userId = userId;
        this.levelId = levelId;
        this.deadline = deadline;
        this.boughtType = boughtType;
        this.boughtTime = boughtTime;
        this.boughtDuration = boughtDuration;
        this.boughtUnit = boughtUnit;
        this.boughtAmount = boughtAmount;
        this.orderId = orderId;
        this.deadlineNotified = deadlineNotified;
        this.operatorId = operatorId;
        this.createdTime = createdTime;
        this.level = level;
    }

    public double getBoughtAmount() {
        return boughtAmount;
    }

    public long getBoughtDuration() {
        return boughtDuration;
    }

    public long getBoughtTime() {
        return boughtTime;
    }

    public String getBoughtType() {
        return boughtType;
    }

    public String getBoughtUnit() {
        return boughtUnit;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getDeadline() {
        return deadline;
    }

    public int getDeadlineNotified() {
        return deadlineNotified;
    }

    public long getId() {
        return id;
    }

    public VipLevel getLevel() {
        return level;
    }

    public long getLevelId() {
        return levelId;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public long getOrderId() {
        return orderId;
    }

    public long getUserId() {
        return userId;
    }

    public void setBoughtAmount(double boughtAmount) {
        this.boughtAmount = boughtAmount;
    }

    public void setBoughtDuration(long boughtDuration) {
        this.boughtDuration = boughtDuration;
    }

    public void setBoughtTime(long boughtTime) {
        this.boughtTime = boughtTime;
    }

    public void setBoughtType(String boughtType) {
        this.boughtType = boughtType;
    }

    public void setBoughtUnit(String boughtUnit) {
        this.boughtUnit = boughtUnit;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public void setDeadlineNotified(int deadlineNotified) {
        this.deadlineNotified = deadlineNotified;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLevel(VipLevel level) {
        this.level = level;
    }

    public void setLevelId(long levelId) {
        this.levelId = levelId;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // Builds a one-line dump by string concatenation. String fields are wrapped in single
        // quotes, and a null String prints as 'null'. level is expanded through VipLevel.toString,
        // or printed as null. For example, id 7 with userId 3 gives text starting UserVip{id=7,
        // userId=3,.
        return "UserVip{" +
                "id=" + id +
                ", userId=" + userId +
                ", levelId=" + levelId +
                ", deadline=" + deadline +
                ", boughtType='" + boughtType + '\'' +
                ", boughtTime=" + boughtTime +
                ", boughtDuration=" + boughtDuration +
                ", boughtUnit='" + boughtUnit + '\'' +
                ", boughtAmount=" + boughtAmount +
                ", orderId=" + orderId +
                ", deadlineNotified=" + deadlineNotified +
                ", operatorId=" + operatorId +
                ", createdTime=" + createdTime +
                ", level=" + level +
                '}';
    }

    /**
     * Static accessor for the constant that Java serialization compares when reading a stored
     * UserVip; changing that constant makes earlier serialized forms fail to load.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
