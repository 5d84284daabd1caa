/*
 * Describes a rectangle by its center, its width and height, and its rotation angle in degrees,
 * read from a float array laid out as center x, center y, width, height, angle. points derives the
 * four corners, and boundingRect the smallest integer axis-aligned box around them. equals and
 * hashCode compare all five values. The copying constructor and clone give each instance its own
 * center and size objects, so changing one rectangle does not move another.
 */
package com.huawei.hms.mlkit.ocr.impl.datastructure;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * store rotated rectangular information.
 */
public class OcrRotatedRect implements Cloneable {
    public static final String TAG = OcrRotatedRect.class.getSimpleName();

    public PointF center;
    public OcrSize size;
    public float angle;

    /**
     * Instantiates a new Ocr rotated rect.
     */
    public OcrRotatedRect() {
        center = new PointF();
        size = new OcrSize();
        angle = 0;
    }

    /**
     * Missing trailing entries become 0: {10, 20, 30} gives center (10, 20), width 30, height 0
     * and angle 0. A null array zeroes everything.
     */
    private void set(float[] array) {
        if (array != null) {
            this.center.x = array.length > 0 ? array[0] : 0f;
            this.center.y = array.length > 1 ? array[1] : 0f;
            this.size.width = array.length > 2 ? array[2] : 0f;
            this.size.height = array.length > 3 ? array[3] : 0f;
            this.angle = array.length > 4 ? array[4] : 0f;
        } else {
            this.center.x = 0f;
            this.center.y = 0f;
            this.size.width = 0f;
            this.size.height = 0f;
            this.angle = 0f;
        }
    }

    /**
     * 返回包含该旋转矩形的矩形
     *
     * @return 包含该旋转矩形的矩形
     */
    public Rect boundingRect() {
        // Minimums are floored and maximums ceiled, then one is added to right and bottom. Corners
        // spanning x 1.2 to 5.5 give left 1 and right 7.
        PointF[] pts = new PointF[4];
        points(pts);
        return new Rect(
                (int)(Math.floor(min(min(min(pts[0].x, pts[1].x), pts[2].x), pts[3].x))),
                (int)(Math.floor(min(min(min(pts[0].y, pts[1].y), pts[2].y), pts[3].y))),
                (int)(Math.ceil (max(max(max(pts[0].x, pts[1].x), pts[2].x), pts[3].x))) + 1,
                (int)(Math.ceil (max(max(max(pts[0].y, pts[1].y), pts[2].y), pts[3].y))) + 1
        );
    }

    private float max(float a, float b) {
        return a > b ? a : b;
    }

    private float min(float a, float b) {
        return a < b ? a : b;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof OcrRotatedRect)) {
            return false;
        } else {
            OcrRotatedRect r = (OcrRotatedRect)obj;
            // No nonzero float difference is smaller than Float.MIN_VALUE, so the angles must be
            // numerically equal.
            return this.center.equals(r.center) && this.size.equals(r.size) && Math.abs(this.angle - r.angle) < Float.MIN_VALUE;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each float is widened to double before hashing, so equal coordinates give equal hash
        // contributions.
        long temp = Double.doubleToLongBits(this.center.x);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.center.y);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.size.width);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.size.height);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.angle);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        return result;
    }

    /**
     * 返回长方形的四个顶点
     *
     * @param pt 用于接受返回顶点信息
     */
    public void points(PointF[] pt) {
        // Half the width and height are projected onto the rotated axes. pt0 and pt1 are computed
        // directly, and pt2 and pt3 are their reflections through the center. Example: center (0,
        // 0), width 4, height 2 and angle 0 give (-2, 1), (-2, -1), (2, -1), (2, 1).
        double a = this.angle * Math.PI / 180.0D;
        double b = Math.cos(a) * (double)0.5f;
        double c = Math.sin(a) * (double)0.5f;
        pt[0] = new PointF((float)(center.x - c * (double)this.size.height - b * (double)this.size.width),
                (float)(center.y + b * (double)this.size.height - c * (double)this.size.width));

        pt[1] = new PointF((float)(center.x + c * (double)this.size.height - b * (double)this.size.width),
                (float)(center.y - b * (double)this.size.height - c * (double)this.size.width));

        pt[2] = new PointF(2f * this.center.x - pt[0].x, 2f * this.center.y - pt[0].y);

        pt[3] = new PointF(2f * this.center.x - pt[1].x, 2f * this.center.y - pt[1].y);
    }

    @Override
    public String toString() {
        return "{ " + this.center + " " + this.size + " * " + this.angle + " }";
    }

    @Override
    public OcrRotatedRect clone() throws CloneNotSupportedException {
        if (!(super.clone() instanceof OcrRotatedRect)) {
            return null;
        }
        // super.clone copies only references, so center and size are replaced below with fresh
        // copies.
        OcrRotatedRect temp = (OcrRotatedRect)super.clone();
        temp.center = new PointF();
        temp.center.x = this.center.x;
        temp.center.y = this.center.y;
        try {
            temp.size = this.size.clone();
        } catch (CloneNotSupportedException e) {
            // generally will not throw exception here
        }
        temp.angle = this.angle;
        return temp;
    }

    /**
     * Copies the given center and size instead of keeping the caller's objects.
     */
    public OcrRotatedRect(PointF center, OcrSize size, float angle) {
        this.center = new PointF();
        this.center.x = center.x;
        this.center.y = center.y;
        try {
            this.size = size.clone();
        } catch (CloneNotSupportedException e) {
            // generally will not throw exception here
        }
        this.angle = angle;
    }

    public OcrRotatedRect(float[] array) {
        // this() creates center and size first, because set writes into them.
        this();
        set(array);
    }
}
