// Stand-in for Huawei HiAI's DocCoordinates (com.huawei.hiai.vision, device engine of Huawei phones, not on Maven Central): the four document corners DocRefine finds.
package com.huawei.hiai.vision.visionkit.image.detector;

import android.graphics.Point;

public class DocCoordinates {
    private Point topLeftCoordinate;
    private Point topRightCoordinate;
    private Point bottomLeftCoordinate;
    private Point bottomRightCoordinate;

    public Point getTopLeftCoordinate() {
        return topLeftCoordinate;
    }

    public Point getTopRightCoordinate() {
        return topRightCoordinate;
    }

    public Point getBottomLeftCoordinate() {
        return bottomLeftCoordinate;
    }

    public Point getBottomRightCoordinate() {
        return bottomRightCoordinate;
    }
}
