package com.huawei.hms.mlkit.ocr.impl.datastructure;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * one recognized word of a text line, with its corner points as floats for the tracker.
 */
public class OcrTextElement {
    public final String value;
    public final float probability;
    public final Rect elementRect;
    public final PointF[] cornerPoints;

    /**
     * A null corner array is kept as an empty one.
     */
    public OcrTextElement(String value, float probability, Rect elementRect, PointF[] cornerPoints) {
        this.value = value;
        this.probability = probability;
        this.elementRect = elementRect;
        this.cornerPoints = cornerPoints == null ? new PointF[0] : cornerPoints;
    }

    public PointF[] getCornerPoints() {
        return cornerPoints;
    }
}
