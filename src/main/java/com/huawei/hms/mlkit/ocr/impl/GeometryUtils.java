/*
 * Static geometry helpers for rotated text boxes, with no mutable state. They turn axis-aligned
 * Rects into a bounding Rect, or into a minimum rotated rect with a normalized angle through the
 * OCR engine's corner routine. They also summarize angles (mean, median), intersect the lines
 * implied by two rects, and pick a vanishing point from many rects. getVanishingPoint builds on
 * getAverageAngle, getIntersectionPoint and getLineAngle, and calcRotatedRectOverlap builds on
 * isOverlap and getOverlapPixels. The last helpers pack rects into a flat five-floats-per-rect
 * array, unpack it, and scale rects.
 */
package com.huawei.hms.mlkit.ocr.impl;

import android.graphics.PointF;
import android.graphics.Rect;

import com.huawei.hms.mlkit.ocr.impl.datastructure.OcrRotatedRect;
import com.huawei.hms.mlkit.ocr.impl.datastructure.OcrSize;

import java.util.Arrays;

public class GeometryUtils {
    public static final String TAG = GeometryUtils.class.getSimpleName();

    /**
     * Number of floats per rect in the flat layout used by rotatedRectsToFlat and
     * scaleFlattenedRects: center x, center y, width, height, angle.
     */
    public static final int PARAMETERS_NUM = 5;

    public static final int TWO = 2;

    public static final int THREE = 3;

    public static final int FOUR = 4;

    public static final int ROTATE_ANGLE_45 = 45;

    public static final int ROTATE_ANGLE_90 = 90;

    /**
     * Together with ROTATE_ANGLE_45 this marks the angle range [-45, 45] that calculateMinRect and
     * getLineAngle fold angles toward, in steps of ROTATE_ANGLE_90.
     */
    public static final int ROTATE_ANGLE_NEGATIVE_45 = -45;

    /**
     * The score is 0 unless an edge of one rect crosses an edge of the other. Otherwise it is half
     * the vertical gap from getOverlapPixels, or 0 when that gap exceeds either rect's height.
     * Example: heights 20 and 30 with a gap of 12 give 6, while a gap of 25 exceeds 20 and gives
     * 0.
     */
    public static double calcRotatedRectOverlap(OcrRotatedRect rr1, OcrRotatedRect rr2) {
        PointF[] points1 = new PointF[FOUR];
        PointF[] points2 = new PointF[FOUR];
        rr1.points(points1);
        rr2.points(points2);
        double resultOverlapWidth = 0;
        boolean isOverlap = isOverlap(rr1, rr2);
        int flag = 2;
        if (isOverlap) {
            double overlapWidth = getOverlapPixels(rr1, rr2);
            boolean isBiggerThan1 = overlapWidth > rr1.size.height;
            boolean isBiggerThan2 = overlapWidth > rr2.size.height;
            if (isBiggerThan1 || isBiggerThan2) {
                resultOverlapWidth = 0;
            } else {
                resultOverlapWidth = overlapWidth / flag;
            }
        }
        return resultOverlapWidth;
    }

    /**
     * Takes the smallest left and top and the largest right and bottom over all rects. Example:
     * (0,0,10,10) and (5,-2,20,8) give (0,-2,20,10). An empty array gives a new Rect with all
     * edges 0, and a null element throws.
     */
    public static Rect calculateBoundingRect(Rect[] rects) {
        Rect boundingRect = new Rect();
        if (rects.length <= 0) {
            return boundingRect;
        }
        boundingRect.left = rects[0].left;
        boundingRect.right = rects[0].right;
        boundingRect.top = rects[0].top;
        boundingRect.bottom = rects[0].bottom;
        for (int i = 1; i < rects.length; i++) {
            boundingRect.left = boundingRect.left > rects[i].left ? rects[i].left : boundingRect.left;
            boundingRect.right = boundingRect.right > rects[i].right ? boundingRect.right : rects[i].right;
            boundingRect.top = boundingRect.top > rects[i].top ? rects[i].top : boundingRect.top;
            boundingRect.bottom = boundingRect.bottom > rects[i].bottom ? boundingRect.bottom : rects[i].bottom;
        }
        return boundingRect;
    }

    /**
     * Writes the four corners of every Rect as eight ints in RectCoord order, then has
     * FocusShootOCREngine.calculateMinRectFromCorner compute one rotated rect around all corners,
     * built from the returned floats. An empty array returns null.
     */
    public static OcrRotatedRect calculateMinRect(Rect[] inputRects) {
        int size = inputRects.length;
        if (size <= 0) {
            return null;
        }

        // Eight ints per input rect, so rect n occupies indices 8n to 8n+7.
        int[] cornerPoints = new int[RectCoord.values().length * size];

        int rectsIndex = 0;
        for (Rect rect : inputRects) {
            int offsetBeginIndex = rectsIndex * RectCoord.values().length;
            cornerPoints[RectCoord.TOP_LEFT_X.getCoordIndex() + offsetBeginIndex] = rect.left;
            cornerPoints[RectCoord.TOP_LEFT_Y.getCoordIndex() + offsetBeginIndex] = rect.top;
            cornerPoints[RectCoord.TOP_RIGHT_X.getCoordIndex() + offsetBeginIndex] = rect.right;
            cornerPoints[RectCoord.TOP_RIGHT_Y.getCoordIndex() + offsetBeginIndex] = rect.top;
            cornerPoints[RectCoord.BOTTOM_RIGHT_X.getCoordIndex() + offsetBeginIndex] = rect.right;
            cornerPoints[RectCoord.BOTTOM_RIGHT_Y.getCoordIndex() + offsetBeginIndex] = rect.bottom;
            cornerPoints[RectCoord.BOTTOM_LEFT_X.getCoordIndex() + offsetBeginIndex] = rect.left;
            cornerPoints[RectCoord.BOTTOM_LEFT_Y.getCoordIndex() + offsetBeginIndex] = rect.bottom;
            rectsIndex++;
        }
        float[] result = FocusShootOCREngine.calculateMinRectFromCorner(cornerPoints);
        OcrRotatedRect orcRect = new OcrRotatedRect(result);

        // unify the value of angle and [w,h]
        if (orcRect.angle < ROTATE_ANGLE_NEGATIVE_45) {
            // Adding 90 degrees and swapping width and height describes the same box, so angles
            // end up at -45 or above. Example: angle -60 with width 10 and height 40 becomes angle
            // 30 with width 40 and height 10.
            orcRect.angle += ROTATE_ANGLE_90;
            float swap = orcRect.size.width;
            orcRect.size.width = orcRect.size.height;
            orcRect.size.height = swap;
        }
        return orcRect;
    }

    /**
     * Returns true when at least one rect's axis-aligned bounding box is 4 or more in height or in
     * width. It returns false for an empty array, or when every box is under 4 in both dimensions.
     */
    public static boolean checkValidTracking(OcrRotatedRect[] rotateRects) {
        if (rotateRects.length == 0) {
            return false;
        }
        int count = 0;
        for (OcrRotatedRect rotateRect : rotateRects) {
            if (rotateRect.boundingRect().height() < FOUR && rotateRect.boundingRect().width() < FOUR) {
                count++;
            }
        }
        return count != rotateRects.length;
    }

    /**
     * Arithmetic mean of the angles; an empty array yields NaN from 0f / 0.
     */
    public static float getAverageAngle(OcrRotatedRect[] rotatedRects) {
        float angleSum = 0;
        for (OcrRotatedRect rect : rotatedRects) {
            angleSum += rect.angle;
        }

        return angleSum / rotatedRects.length;
    }

    /**
     * Each rect defines a line through its center along its angle, and the crossing point solves
     * the sum of both lines' normal-projection equations. Example: angle 0 at (0,5) and angle 90
     * at (3,0) give sums 1, 0, 1, m1 3, m2 5 and determinant 1, so the point is (3,5).
     */
    public static PointF getIntersectionPoint(OcrRotatedRect input1, OcrRotatedRect input2) {
        double radian1 = Math.toRadians(input1.angle);
        double sin1 = Math.sin(radian1);
        double cos1 = Math.cos(radian1);

        double a = sin1 * sin1;
        double b = cos1 * cos1;
        double c = sin1 * cos1;

        double radian2 = Math.toRadians(input2.angle);
        double cos2 = Math.cos(radian2);
        double sin2 = Math.sin(radian2);

        double d = sin2 * sin2;
        double e = cos2 * cos2;
        double f = sin2 * cos2;

        double sum0 = b + e;
        double sum1 = c + f;
        double sum2 = a + d;

        float x1 = input1.center.x;
        float y1 = input1.center.y;
        float x2 = input2.center.x;
        float y2 = input2.center.y;

        // m1 and m2 form the right-hand side: each line's normal projection applied to its own
        // center, summed.
        double v1 = a * x1 - c * y1;
        double v2 = d * x2 - f * y2;
        double m1 = v1 + v2;

        double v3 = -c * x1 + b * y1;
        double v4 = -f * x2 + e * y2;
        double m2 = v3 + v4;

        // Zero when the two angles are equal or differ by 180 degrees, because the lines are then
        // parallel and do not cross at one point.
        double determinant = sum0 * sum2 - sum1 * sum1;
        if (determinant == 0) {
            return null;
        }
        // Applies the inverse of the symmetric matrix [[sum2, -sum1], [-sum1, sum0]] to (m1, m2).
        float x0 = Double.valueOf((sum0 * m1 + sum1 * m2) / determinant).floatValue();
        float y0 = Double.valueOf((sum1 * m1 + sum2 * m2) / determinant).floatValue();
        PointF point = new PointF(x0, y0);
        return point;
    }

    /**
     * Gives the direction from start to end in degrees, folded into [-45, 45] by subtracting the
     * nearest multiple of 90 so it is comparable with rect angles. Example: 100 becomes 100 - 1*90
     * = 10, and 170 becomes 170 - 2*90 = -10.
     */
    public static double getLineAngle(PointF startPoint, PointF endPoint) {
        double angle = Math.toDegrees(Math.atan2(endPoint.y - startPoint.y, endPoint.x - startPoint.x));
        if (angle < ROTATE_ANGLE_NEGATIVE_45 || angle > ROTATE_ANGLE_45) {
            angle = angle - Math.round(angle / ROTATE_ANGLE_90) * ROTATE_ANGLE_90;
        }
        return angle;
    }

    /**
     * Sorts a copy of the angles, so the input order is kept. An even count averages the two
     * middle values, e.g. {-5,1,3,7} gives (1+3)/2 = 2. One element is returned as is, and an
     * empty array throws from angles[0].
     */
    public static float getMedianAngle(OcrRotatedRect[] rotatedRects) {
        int size = rotatedRects.length;
        float[] angles = new float[size];
        for (int i = 0; i < size; i++) {
            angles[i] = rotatedRects[i].angle;
        }
        Arrays.sort(angles);
        float medianAngle;
        if (size > 1 && size % TWO == 0) {
            medianAngle = (angles[size / TWO] + angles[size / TWO - 1]) / 2;
        } else {
            medianAngle = angles[size / TWO];
        }
        return medianAngle;
    }

    /**
     * If leftRect is wider, the midpoint of rightRect's edge from point 1 to 2 is compared with
     * leftRect's edge through points 0 and 3 at the same x. Otherwise the midpoint of leftRect's
     * 0–3 edge is compared with rightRect's 1–2 edge. Returns the absolute difference of the two y
     * values.
     */
    public static double getOverlapPixels (OcrRotatedRect leftRect, OcrRotatedRect rightRect){
        PointF[] points1 = new PointF[FOUR];
        PointF[] points2 = new PointF[FOUR];
        leftRect.points(points1);
        rightRect.points(points2);

        // Slopes of each rect's 0–3 edge; a vertical edge gives an infinite or NaN float slope,
        // not an exception.
        double kLeft = (points1[THREE].y - points1[0].y) / (points1[THREE].x - points1[0].x);
        double kRight = (points2[THREE].y - points2[0].y) / (points2[THREE].x - points2[0].x);

        double minTop;
        double maxTop;
        double intersectionPointX;
        double intersectionPointY1;
        double intersectionPointY2;
        if(leftRect.size.width > rightRect.size.width) {
            // Midpoint of the 1–2 edge; both y branches compute the same midpoint, starting from
            // the smaller y.
            intersectionPointX = (points2[TWO].x - points2[1].x) / 2 + points2[1].x;

            if(points2[TWO].y > points2[1].y) {
                intersectionPointY1 = (points2[TWO].y - points2[1].y) / 2 + points2[1].y;
            } else {
                intersectionPointY1 = (points2[1].y - points2[TWO].y) / 2 + points2[TWO].y;
            }

            // If the midpoint x lies between point 0's and point 3's x, the wider rect's edge line
            // is evaluated there; otherwise that edge's midpoint y is used.
            if(intersectionPointX >= points1[0].x && intersectionPointX <= points1[THREE].x) {
                intersectionPointY2 = kLeft * (intersectionPointX - points1[0].x) + points1[0].y;
            } else {
                if(points1[THREE].y > points1[0].y) {
                    minTop = (points1[THREE].y - points1[0].y) / 2 + points1[0].y;
                } else {
                    minTop = (points1[0].y - points1[THREE].y) / 2 + points1[THREE].y;
                }
                intersectionPointY2 = minTop;
            }

            minTop = intersectionPointY1;
            maxTop = intersectionPointY2;
        } else {
            // Mirror case: the line through rightRect's point 1 uses kRight, the slope of
            // rightRect's 0–3 edge.
            intersectionPointX = (points1[THREE].x - points1[0].x) / 2 + points1[0].x;

            if(points1[THREE].y > points1[0].y) {
                intersectionPointY1 = (points1[THREE].y - points1[0].y) / 2 + points1[0].y;
            } else {
                intersectionPointY1 = (points1[0].y - points1[THREE].y) / 2 + points1[THREE].y;
            }

            if(intersectionPointX >= points2[1].x && intersectionPointX <= points2[TWO].x) {
                intersectionPointY2 = kRight * (intersectionPointX - points2[1].x) + points2[1].y;
            } else {
                if(points2[TWO].y > points2[1].y) {
                    minTop = (points2[TWO].y - points2[1].y) / 2 + points2[1].y;
                } else {
                    minTop = (points2[1].y - points2[TWO].y) / 2 + points2[TWO].y;
                }
                intersectionPointY2 = minTop;
            }

            minTop = intersectionPointY1;
            maxTop = intersectionPointY2;
        }

        // Which y went into minTop or maxTop does not matter, because only the absolute gap is
        // returned.
        return Math.abs(minTop - maxTop);
    }

    /**
     * Try all the two lines pair in input rects, find the line pair whose intersection
     * best matches the angles of the other rects.
     */
    public static PointF getVanishingPoint(OcrRotatedRect[] inputRects) {
        // Fewer than two rects cannot form a pair. Exactly two leave no third rect to score
        // against, so their intersection is returned, which is null for parallel lines.
        if (inputRects.length < TWO) {
            return null;
        }
        if (inputRects.length == TWO) {
            return getIntersectionPoint(inputRects[0], inputRects[1]);
        }
        PointF ret = null;
        float offset = 0;
        float sumOfOffset;
        // Baseline score: every rect's deviation from the mean angle, weighted by its width. A
        // candidate must score strictly lower to be returned, so the result is null when no pair
        // beats it.
        float averageAngle = getAverageAngle(inputRects);
        for (OcrRotatedRect rect : inputRects) {
            offset += Math.abs(averageAngle - rect.angle) * rect.size.width;
        }

        for (int i = 0; i < inputRects.length; ++i) {
            if (inputRects[i].size.area() <= 0) {
                continue;
            }
            for (int j = i + 1; j < inputRects.length; ++j) {
                double angleSum, angleDiff;
                if (inputRects[j].size.area() <= 0) {
                    continue;
                }
                // Rects with zero area are left out both as pair members and as scored rects, and
                // pairs whose lines do not cross are skipped.
                PointF point = getIntersectionPoint(inputRects[i], inputRects[j]);
                if (point == null) {
                    continue;
                }

                sumOfOffset = 0;
                // For each other rect, the direction from its center to the candidate is compared
                // with its own angle and weighted by its width. Example: width 50, angle 2 and a
                // direction of 5 add 3 * 50 = 150.
                for (int k = 0; k < inputRects.length; ++k) {
                    if (k != i && k != j && inputRects[k].size.area() > 0) {
                        angleSum = getLineAngle(inputRects[k].center, point);
                        angleDiff = Math.abs(Double.valueOf(
                                angleSum).floatValue() - inputRects[k].angle);
                        sumOfOffset += (float) angleDiff * inputRects[k].size.width;
                    }
                }
                // Keeps the lowest score found; on a tie the earlier pair stays.
                if (sumOfOffset < offset) {
                    offset = sumOfOffset;
                    ret = point;
                }
            }
        }
        return ret;
    }

    /**
     * @param rr1 One of the two OcrRotateRect the function takes as parameters
     * @param rr2 One of the two OcrRotateRect the function takes as parameters
     * @return Return true if an edge of rr1 crosses an edge of rr2, otherwise return false
     */
    public static boolean isOverlap(OcrRotatedRect rr1, OcrRotatedRect rr2) {
        boolean ret = false;
        // Get the four corner points of each rectangle
        PointF[] points1 = new PointF[FOUR];
        PointF[] points2 = new PointF[FOUR];
        rr1.points(points1);
        rr2.points(points2);

        // Check every pair of edges for an intersection
        for (int i = 0; i < FOUR; i++) {
            // Edge indices wrap, so edge 3 runs from point 3 back to point 0.
            int nextI = (i + 1) % FOUR;
            for (int j = 0; j < FOUR; j++) {
                int nextJ = (j + 1) % FOUR;
                // Cross product of the two edge direction vectors; it is zero for parallel edges.
                float denominator = (points2[nextJ].x - points2[j].x) * (points1[i].y - points1[nextI].y)
                        - (points1[i].x - points1[nextI].x) * (points2[nextJ].y - points2[j].y);
                // u is the crossing's position along rr1's edge i and t its position along rr2's
                // edge j, each 0 at the edge start and 1 at its end.
                double u = ((points2[j].y - points2[nextJ].y) * (points1[i].x - points2[j].x)
                        + (points2[nextJ].x - points2[j].x) * (points1[i].y - points2[j].y)) / denominator;
                double t = ((points1[i].y - points1[nextI].y) * (points1[i].x - points2[j].x)
                        + (points1[nextI].x - points1[i].x) * (points1[i].y - points2[j].y)) / denominator;
                // A zero denominator yields infinity or NaN, which fail this test, so parallel or
                // collinear edges never count. A rect lying wholly inside the other has no
                // crossing edges, so the method returns false for it.
                if (0 <= u && u <= 1 && 0 <= t && t <= 1) {
                    ret = true;
                    break;
                }
            }
            if (ret) {
                break;
            }
        }

        return ret;
    }

    /**
     * Packs each rect as five floats in the order center x, center y, width, height, angle, which
     * is the layout scaleFlattenedRects reads.
     */
    public static float[] rotatedRectsToFlat(OcrRotatedRect[] rrs) {
        float[] retSet = new float[PARAMETERS_NUM * rrs.length];
        int index = 0;
        for (int i = 0; i < rrs.length; i++) {
            retSet[index++] = rrs[i].center.x;
            retSet[index++] = rrs[i].center.y;
            retSet[index++] = rrs[i].size.width;
            retSet[index++] = rrs[i].size.height;
            retSet[index++] = rrs[i].angle;
        }

        return retSet;
    }

    /**
     * Builds new rects with center and size multiplied by scale and the angle unchanged. Example:
     * scale 0.5 turns center (100,40) and size (60,20) at angle 10 into center (50,20) and size
     * (30,10) at angle 10.
     */
    public static OcrRotatedRect[] scaleAllRects(OcrRotatedRect[] rrs, float scale) {
        OcrRotatedRect[] newAllrects_shortSide = new OcrRotatedRect[rrs.length];
        for (int i = 0; i < newAllrects_shortSide.length; i++) {
            newAllrects_shortSide[i] = new OcrRotatedRect
                    (new PointF(rrs[i].center.x * scale, rrs[i].center.y * scale),
                            new OcrSize(rrs[i].size.width * scale, rrs[i].size.height * scale),
                            rrs[i].angle);
        }
        return newAllrects_shortSide;
    }

    /**
     * Unpacks the rotatedRectsToFlat layout, scaling center and size but not the angle. A length
     * that is not a multiple of 5 throws, and an empty array gives an empty result.
     */
    public static OcrRotatedRect[] scaleFlattenedRects(float[] rrs, float scale) {
        if(rrs.length % 5 != 0) {
            throw new IllegalArgumentException("Flattened rect array length " + rrs.length + " should be a multiple of 5");
        }
        OcrRotatedRect[] allrects = new OcrRotatedRect[rrs.length / 5];

        for(int i = 0; i < allrects.length; ++i) {
            allrects[i] = new OcrRotatedRect(new PointF(rrs[i * PARAMETERS_NUM] * scale, rrs[i * PARAMETERS_NUM + 1] * scale),
                    new OcrSize(rrs[i * PARAMETERS_NUM + 2] * scale, rrs[i * PARAMETERS_NUM + 3] * scale),
                    rrs[i * PARAMETERS_NUM + 4]);
        }
        return allrects;
    }

    public static native float[] calculateMinRectFromCorner(int[] cornerPoints);

    /**
     * Offsets of the eight corner values within each rect's block in calculateMinRect: top-left,
     * top-right, bottom-right, bottom-left, x before y. Each index equals its constant's ordinal.
     */
    public enum RectCoord {
        TOP_LEFT_X(0),
        TOP_LEFT_Y(1),
        TOP_RIGHT_X(2),
        TOP_RIGHT_Y(3),
        BOTTOM_RIGHT_X(4),
        BOTTOM_RIGHT_Y(5),
        BOTTOM_LEFT_X(6),
        BOTTOM_LEFT_Y(7);

        public final int mCoordIndex;

        /**
         * rect coord enum
         *
         * @param index coord index
         */
        RectCoord(int index) {
            mCoordIndex = index;
        }

        /**
         * get coord index
         *
         * @return coord index
         */
        public final int getCoordIndex() {
            return mCoordIndex;
        }
    }
}
