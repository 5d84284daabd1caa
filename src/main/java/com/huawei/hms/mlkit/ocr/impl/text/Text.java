/*
 * Root of a recognition result, holding the whole recognized string, its blocks, region, corner
 * points, confidence and page language. Every accessor returns the stored object directly, except
 * that corner-point arrays are cloned on both get and set, so callers cannot change the stored
 * array. The SerializedName keys fix the JSON field names Gson reads and writes.
 */
package com.huawei.hms.mlkit.ocr.impl.text;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Text definition of the returned text detection results.
 */
public class Text {
    /**
     * Complete text information in a specified image.
     */
    @SerializedName("value")
    public String value = null;

    /**
     * A complete multi-line text.
     */
    @SerializedName("blocks")
    public List<TextBlock> blocks = null;
    /**
     * The coordinates of the detected text.
     */
    @SerializedName("textRect")
    public Rect textRect = null;
    /**
     * Corner points of the detected text.
     */
    @SerializedName("cornerPoints")
    public Point[] cornerPoints = null;
    /**
     * Confidence of the text detection result.
     */
    @SerializedName("probability")
    public float probability = 0.0f;
    /**
     * Language recognized from the text.
     */
    @SerializedName("pageLanguage")
    public int pageLanguage = 0;

    public List<TextBlock> getBlocks() {
        return blocks;
    }

    /**
     * Returns a shallow copy; the Point objects inside are still shared.
     */
    public Point[] getCornerPoints() {
        return cornerPoints == null ? null : cornerPoints.clone();
    }

    public int getPageLanguage() {
        return pageLanguage;
    }

    public float getProbability() {
        return probability;
    }

    public Rect getTextRect() {
        return textRect;
    }

    public String getValue() {
        return value;
    }

    public void setBlocks(List<TextBlock> blocks) {
        this.blocks = blocks;
    }

    public void setCornerPoints(Point[] cornerPoints) {
        // Copies the array so later changes to the caller's array do not reach this object; null
        // stays null.
        this.cornerPoints = cornerPoints == null ? null : cornerPoints.clone();
    }

    public void setPageLanguage(int pageLanguage) {
        this.pageLanguage = pageLanguage;
    }

    public void setProbability(float probability) {
        this.probability = probability;
    }

    /**
     * Copies every field from another Text; a null argument leaves this object unchanged.
     */
    public void setText(Text text) {
        if (text != null) {
            this.value = text.getValue();
            // The block list and the Rect are shared with the source, not copied.
            this.blocks = text.getBlocks();
            this.textRect = text.getTextRect();
            // Goes through the getter, so this object gets its own copy of the corner-point array.
            this.cornerPoints = text.getCornerPoints();
            this.probability = text.getProbability();
            this.pageLanguage = text.getPageLanguage();
        }
    }

    public void setTextRect(Rect textRect) {
        this.textRect = textRect;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
