/*
 * A single recognized element, holding its string, confidence, rectangle and corner points, with
 * Gson names fixed by SerializedName. Corner-point arrays are copied on get and set, so the stored
 * array is never shared with a caller; the Rect is stored and returned as is.
 */
package com.huawei.hms.mlkit.ocr.impl.text;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.gson.annotations.SerializedName;

/**
 * TextElement definition of the returned text detection results.
 */
public class TextElement {
    @SerializedName("value")
    public String value = null;

    @SerializedName("probability")
    public float probability = 0.0f;

    @SerializedName("elementRect")
    public Rect elementRect = null;

    @SerializedName("cornerPoints")
    public Point[] cornerPoints = null;

    public Point[] getCornerPoints() {
        return cornerPoints == null ? null : cornerPoints.clone();
    }

    public Rect getElementRect() {
        return elementRect;
    }

    public float getProbability() {
        return probability;
    }

    public String getValue() {
        return value;
    }

    /**
     * A null argument is kept as null instead of being cloned.
     */
    public void setCornerPoints(Point[] cornerPoints) {
        this.cornerPoints = cornerPoints == null ? null : cornerPoints.clone();
    }

    public void setElementRect(Rect elementRect) {
        this.elementRect = elementRect;
    }

    public void setProbability(float probability) {
        this.probability = probability;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
