package com.huawei.hms.mlkit.ocr.impl.text;

import com.google.gson.annotations.SerializedName;

/**
 * Bounding box definition of the returned text detection results.
 */
public class BoundingBox {
    /**
     * Gson reads and writes these fields under the names left, top, width and height.
     */
    @SerializedName("left")
    public int mLeft;
    @SerializedName("top")
    public int mTop;
    @SerializedName("width")
    public int mWidth;
    @SerializedName("height")
    public int mHeight;

    public BoundingBox() {
    }

    /**
     * Width and height are stored unchecked; nothing here keeps them non-negative.
     */
    public BoundingBox(int left, int top, int width, int height) {
        mLeft = left;
        mTop = top;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Scales the bounding box.
     *
     * @param scale the ratio by which the bounding box needs to be scaled.
     */
    public void doScale(float scale) {
        // Each int is multiplied as a float and truncated toward zero. For example, left 5 at
        // scale 1.5 becomes 7, so repeated scaling can drift.
        mLeft *= scale;
        mTop *= scale;
        mWidth *= scale;
        mHeight *= scale;
    }

    /**
     * Returns the height of the bounding box.
     *
     * @return height of the bounding box
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Returns the left coordinate of the bounding box.
     *
     * @return left of the bounding box
     */
    public int getLeft() {
        return mLeft;
    }

    /**
     * Returns the top coordinate of the bounding box.
     *
     * @return top of the bounding box
     */
    public int getTop() {
        return mTop;
    }

    /**
     * Returns the width of the bounding box.
     *
     * @return width of the bounding box
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * Sets the box height.
     *
     * @param height height of the box
     */
    public void setHeight(int height) {
        mHeight = height;
    }

    /**
     * Sets the left coordinate of the box.
     *
     * @param left left coordinate of the box
     */
    public void setLeft(int left) {
        mLeft = left;
    }

    /**
     * Sets the top coordinate of the box.
     *
     * @param top top coordinate of the box
     */
    public void setTop(int top) {
        mTop = top;
    }

    /**
     * Sets the box width.
     *
     * @param width width of the box
     */
    public void setWidth(int width) {
        mWidth = width;
    }
}
