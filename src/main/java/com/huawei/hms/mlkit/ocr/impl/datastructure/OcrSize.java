/*
 * Float width and height of a rotated rectangle, compared by exact value and printed as "WxH".
 */
package com.huawei.hms.mlkit.ocr.impl.datastructure;

/**
 * width and height of a rotated rectangle.
 */
public class OcrSize implements Cloneable {
    public float width;
    public float height;

    public OcrSize() {
        width = 0;
        height = 0;
    }

    public OcrSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * width times height; zero or less for an empty size.
     */
    public double area() {
        // The cast makes the product double, so float rounding does not affect it, e.g. 3 x 4
        // gives 12.0.
        return (double) width * height;
    }

    @Override
    public OcrSize clone() throws CloneNotSupportedException {
        // A field-by-field copy is complete here because both fields are primitives.
        return (OcrSize) super.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof OcrSize)) {
            return false;
        } else {
            OcrSize s = (OcrSize) obj;
            // Exact float comparison: NaN is never equal to itself, and 0.0 equals -0.0.
            return this.width == s.width && this.height == s.height;
        }
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(width) + Float.floatToIntBits(height);
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
