package com.huawei.hms.mlkit.ocr.impl.utils;

import android.graphics.Point;

public class BitmapUtils {
    /**
     * Grows the boundary quad (top-left, top-right, bottom-right, bottom-left) to the axis-aligned
     * box holding it and the given points. Null corners of the boundary are ignored, so a fresh
     * Point[4] yields the box of the points alone.
     */
    public static Point[] extendPoints(Point[] boundary, Point[] points) {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        Point[][] sets = {boundary, points};
        for (Point[] set : sets) {
            if (set == null) {
                continue;
            }
            for (Point p : set) {
                if (p == null) {
                    continue;
                }
                left = Math.min(left, p.x);
                top = Math.min(top, p.y);
                right = Math.max(right, p.x);
                bottom = Math.max(bottom, p.y);
            }
        }
        if (left > right) {
            return boundary;
        }
        return new Point[]{new Point(left, top), new Point(right, top), new Point(right, bottom),
                new Point(left, bottom)};
    }
}
