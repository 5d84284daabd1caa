/*
 * One block of recognized text, with its lines, bounding box, corner points and confidence, plus
 * two static helpers that convert between BoundingBox (left, top, width, height) and android Rect
 * (left, top, right, bottom). Corner-point arrays are cloned on get and set; the other fields are
 * stored as passed.
 */
package com.huawei.hms.mlkit.ocr.impl.text;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * TextBlock definition of the returned text detection results.
 */
public class TextBlock {
    @SerializedName("value")
    public String value = null;

    @SerializedName("boundingBox")
    public BoundingBox boundingBox = null;

    @SerializedName("textLines")
    public List<TextLine> textLines = null;

    @SerializedName("probability")
    public float probability = 0.0f;

    @SerializedName("cornerPoints")
    public Point[] cornerPoints = null;

    /**
     * Right and bottom are computed as left plus width and top plus height: left 10, top 20, width
     * 30, height 40 gives Rect(10, 20, 40, 60). A null box gives a new Rect with every edge 0.
     */
    public static Rect BoundingBoxToRect(BoundingBox bb) {
        Rect rect = new Rect();
        if (bb != null) {
            int left = bb.getLeft();
            int top = bb.getTop();
            rect.set(left, top, left + bb.getWidth(), top + bb.getHeight());
        }
        return rect;
    }

    /**
     * Width and height come from absolute differences, while left and top are copied as they are:
     * Rect(40, 60, 10, 20) gives left 40, top 60, width 30, height 40. A null rect gives a box
     * with all fields 0.
     */
    public static BoundingBox RectToBoundingBox(Rect rect) {
        BoundingBox bb = new BoundingBox();
        if (rect != null) {
            bb.setLeft(rect.left);
            bb.setTop(rect.top);
            bb.setHeight(Math.abs(rect.bottom - rect.top));
            bb.setWidth(Math.abs(rect.right - rect.left));
        }
        return bb;
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    /**
     * Shallow copy: the returned array is new, but its Point objects are shared.
     */
    public Point[] getCornerPoints() {
        return cornerPoints == null ? null : cornerPoints.clone();
    }

    public float getProbability() {
        return probability;
    }

    public List<TextLine> getTextLines() {
        return textLines;
    }

    public String getValue() {
        return value;
    }

    public void setBoundingBox(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
    }

    public void setCornerPoints(Point[] cornerPoints) {
        this.cornerPoints = cornerPoints == null ? null : cornerPoints.clone();
    }

    public void setProbability(float probability) {
        this.probability = probability;
    }

    public void setTextLines(List<TextLine> textLines) {
        this.textLines = textLines;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
