package com.melvivo.baimiao.data;

import android.graphics.Point;

/**
 * Hands the detected columns of a page from the crop screen to ColumnsRecognizeActivity: one
 * Point[4] per column, in the coordinates of the image the columns were found on. Point is not
 * Serializable, so the columns travel here rather than in the intent.
 */
public class ColumnsPointData {

    private static final ColumnsPointData singletonObject = new ColumnsPointData();

    private Point[][] columnsPoints;

    private ColumnsPointData() {
    }

    public static ColumnsPointData getSingletonObject() {
        return singletonObject;
    }

    public Point[][] getColumnsPoints() {
        return columnsPoints;
    }

    public void setColumnsPoints(Point[][] columnsPoints) {
        this.columnsPoints = columnsPoints;
    }
}
