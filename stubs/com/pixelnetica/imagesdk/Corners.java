// Stand-in for Pixelnetica Image SDK's Corners (com.pixelnetica.imagesdk, commercial, native, vendor repository only): the four corners of a document.
package com.pixelnetica.imagesdk;

import android.graphics.Point;

public class Corners {
    public final Point[] points;

    public Corners(Point[] points) {
        this.points = points;
    }
}
