/*
 * Holds one recognized character and its bounding rectangle. adjustCharactersToRoi shifts that
 * rectangle in place by a region's top-left corner, moving it from region coordinates into the
 * enclosing image's; each call adds the offset again.
 */
package com.huawei.hms.mlkit.ocr.impl.datastructure;

import android.graphics.Rect;

import java.util.Objects;

/**
 * store the single character information.
 *
 */
public class OcrCharacter {
    public final char unicode;
    public final Rect rect;
    public OcrCharacter(char unicode, Rect rect) {
        Objects.requireNonNull(rect);
        this.unicode = unicode;
        this.rect = rect;
    }

    public void adjustCharactersToRoi(Rect roi) {
        Objects.requireNonNull(roi);
        rect.left += roi.left;
        rect.right += roi.left;
        rect.top += roi.top;
        rect.bottom += roi.top;
    }

    public Rect getRect() {
        return rect;
    }
    public char getUnicode() {
        return unicode;
    }
}
