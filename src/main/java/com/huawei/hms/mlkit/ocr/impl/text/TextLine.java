package com.huawei.hms.mlkit.ocr.impl.text;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * TextLine definition of the returned text detection results.
 */
public class TextLine {
    public static String TAG = "TextLine";
    /**
     * Index of a text block to which the text line belongs.
     */
    @SerializedName("blockId")
    public int blockId = 0;

    /**
     * A complete single-line text.
     */
    @SerializedName("value")
    public String value = null;

    /**
     * Corner points of the text line.
     */
    @SerializedName("cornerPoints")
    public Point[] cornerPoints = null;

    /**
     * Confidence of the text detection result.
     */
    @SerializedName("probability")
    public float probability = 0.0f;

    /**
     * Coordinates of the detected text line.
     */
    @SerializedName("lineRect")
    public Rect lineRect = null;

    /**
     * All elements in the text line. An element is a string between two separators (for example, a space).
     */
    @SerializedName("elements")
    public List<TextElement> elements = null;

    /**
     * Language code of a language used to recognize the text.
     */
    @SerializedName("languageType")
    public int languageType = 0;

    /**
     * blockId defaults to 0, so a line never assigned a block reads as belonging to block index 0.
     */
    public int getBlockId() {
        return blockId;
    }

    public Point[] getCornerPoints() {
        // Copies the array on the way out, as setCornerPoints does on the way in, so callers
        // cannot replace the stored points. The Point objects themselves stay shared.
        return cornerPoints == null ? null : cornerPoints.clone();
    }

    public List<TextElement> getElements() {
        // Returns the stored list itself; edits made through it change this line.
        return elements;
    }

    public int getLanguageType() {
        return languageType;
    }

    public Rect getLineRect() {
        return lineRect;
    }

    public float getProbability() {
        return probability;
    }

    public String getValue() {
        return value;
    }

    public void setBlockId(int blockId) {
        this.blockId = blockId;
    }

    public void setCornerPoints(Point[] cornerPoints) {
        this.cornerPoints = cornerPoints == null ? null : cornerPoints.clone();
    }

    public void setElements(List<TextElement> elements) {
        this.elements = elements;
    }

    public void setLanguageType(int languageType) {
        this.languageType = languageType;
    }

    public void setLineRect(Rect lineRect) {
        this.lineRect = lineRect;
    }

    public void setProbability(float probability) {
        this.probability = probability;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
