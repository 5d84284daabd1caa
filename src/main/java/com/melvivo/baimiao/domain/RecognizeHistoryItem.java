/*
 * Holds one saved recognition record as a serializable bean: identifiers, result and image JSON
 * text, an edited result, two image keys, a category, long-image segment data, scan type, status
 * and a save time. The fields are public, and the getters and setters only read and write them
 * with no checks, so callers can use either path. The no-arg constructor leaves every int at 0,
 * every String null and from_extension false until the caller fills them in. The full constructor
 * copies its arguments in the same order the fields are declared. No serialVersionUID is declared,
 * so Java serialization derives one from the class structure, and adding, removing or retyping a
 * field changes it.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

public class RecognizeHistoryItem implements Serializable {

    public int id;
    public String task_id;
    public String json_result_string;
    public String json_image_string;
    public String asset_identifier;//原图
    public String full_image_key;//识别图
    public String modified_result_string;

    public boolean from_extension;

    public int categoryId;//作为分类使用
    /**
     * This flag is an int, not a boolean, so callers test it against a number; its getter and
     * setter keep the int type as well.
     */
    public int isLongImageItem;//判断是否是分段的长图，长图的一个item称为一段
    //长图总共有多少段
    public int imageCount;

    public int scan_type;

    public int status;
    public long createTime;//保存Item时的时间

    public RecognizeHistoryItem() {
    }

    /**
     * Arguments map by position to fields in declaration order. Several neighbours share a type,
     * so a swap still compiles: passing (…, 3, 1, …) for categoryId and isLongImageItem where (…,
     * 1, 3, …) was meant would silently store category 1 as the segment flag.
     */
    public RecognizeHistoryItem(int id, String task_id, String json_result_string,
                                String json_image_string, String asset_identifier,
                                String full_image_key, String modified_result_string,
                                boolean from_extension, int categoryId, int isLongImageItem,
                                int imageCount, int scan_type, int status, long createTime) {
        this.id = id;
        this.task_id = task_id;
        this.json_result_string = json_result_string;
        this.json_image_string = json_image_string;
        this.asset_identifier = asset_identifier;
        this.full_image_key = full_image_key;
        this.modified_result_string = modified_result_string;
        this.from_extension = from_extension;
        this.categoryId = categoryId;
        this.isLongImageItem = isLongImageItem;
        this.imageCount = imageCount;
        this.scan_type = scan_type;
        this.status = status;
        this.createTime = createTime;
    }

    public String getAsset_identifier() {
        return asset_identifier;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public String getFull_image_key() {
        return full_image_key;
    }

    public int getId() {
        return id;
    }

    public int getImageCount() {
        return imageCount;
    }

    public String getJson_image_string() {
        return json_image_string;
    }

    public String getJson_result_string() {
        return json_result_string;
    }

    public String getModified_result_string() {
        return modified_result_string;
    }

    public int getScan_type() {
        return scan_type;
    }

    public int getStatus() {
        return status;
    }

    public String getTask_id() {
        return task_id;
    }

    public boolean isFrom_extension() {
        return from_extension;
    }

    /**
     * Despite the is- prefix, this returns the raw int flag; the matching setter is
     * setLongImageItem, and both act on the same field.
     */
    public int isLongImageItem() {
        return isLongImageItem;
    }

    public void setAsset_identifier(String asset_identifier) {
        this.asset_identifier = asset_identifier;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setFrom_extension(boolean from_extension) {
        this.from_extension = from_extension;
    }

    public void setFull_image_key(String full_image_key) {
        this.full_image_key = full_image_key;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public void setJson_image_string(String json_image_string) {
        this.json_image_string = json_image_string;
    }

    public void setJson_result_string(String json_result_string) {
        this.json_result_string = json_result_string;
    }

    /**
     * The parameter name differs from the field name, so the assignment needs no this qualifier.
     */
    public void setLongImageItem(int longImageItem) {
        isLongImageItem = longImageItem;
    }

    public void setModified_result_string(String modified_result_string) {
        this.modified_result_string = modified_result_string;
    }

    public void setScan_type(int scan_type) {
        this.scan_type = scan_type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTask_id(String task_id) {
        this.task_id = task_id;
    }

    @Override
    public String toString() {
        // Prints every field, including the full JSON strings, so the output can be very long. A
        // null String shows up inside the quotes, for example task_id='null'.
        return "RecognizeHistoryItem{" +
                "id=" + id +
                ", task_id='" + task_id + '\'' +
                ", json_result_string='" + json_result_string + '\'' +
                ", json_image_string='" + json_image_string + '\'' +
                ", asset_identifier='" + asset_identifier + '\'' +
                ", full_image_key='" + full_image_key + '\'' +
                ", modified_result_string='" + modified_result_string + '\'' +
                ", from_extension=" + from_extension +
                ", categoryId=" + categoryId +
                ", isLongImageItem=" + isLongImageItem +
                ", imageCount=" + imageCount +
                ", scan_type=" + scan_type +
                ", status=" + status +
                ", createTime=" + createTime +
                '}';
    }
}
