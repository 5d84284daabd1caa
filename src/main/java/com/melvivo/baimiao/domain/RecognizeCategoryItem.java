/*
 * Mutable record for one history category, matching the columns of t_recognize_category: id, name,
 * weight, parentId and createTime. Each field has a getter and a setter, so a caller can build an
 * item field by field.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 识别记录的分类。weight 决定排序，createTime 为 Unix 秒。
 */
public class RecognizeCategoryItem implements Serializable {
    public static final long serialVersionUID = 1L;
    public int id;
    public String name;
    public int weight;
    public int parentId;
    /**
     * Seconds, not milliseconds. Multiply by 1000 before passing it to APIs that take
     * milliseconds, such as java.util.Date.
     */
    public long createTime;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getWeight() {
        return weight;
    }

    public int getParentId() {
        return parentId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        // Prints every field, with the name in quotes.
        return "RecognizeCategoryItem{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", weight=" + weight +
                ", parentId=" + parentId +
                ", createTime=" + createTime +
                '}';
    }
}
