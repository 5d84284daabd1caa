package cc.prirelia.camera.domain;

import android.graphics.Point;

import java.io.Serializable;

/**
 * One page taken by the capture screen: the photo as shot, the plain perspective crop and the
 * filtered copy, with the corners the crop used. It travels in the result intent as part of an
 * ArrayList, so the corners are kept as plain ints (android.graphics.Point is not Serializable).
 */
public class CameraImage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String originalPath;
    private String croppedPath;
    private String processedPath;
    /**
     * x0, y0, x1, y1, ... of the corners in the original photo, or null when none were found.
     */
    private int[] corners;

    public CameraImage(String originalPath, String croppedPath, String processedPath, Point[] points) {
        this.originalPath = originalPath;
        this.croppedPath = croppedPath;
        this.processedPath = processedPath;
        setPoints(points);
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getCroppedPath() {
        return croppedPath;
    }

    public String getProcessedPath() {
        return processedPath;
    }

    public void setProcessedPath(String processedPath) {
        this.processedPath = processedPath;
    }

    /**
     * Returns new Point objects on every call, or null when the image has no corners.
     */
    public Point[] getPoints() {
        if (corners == null) {
            return null;
        }
        Point[] points = new Point[corners.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point(corners[i * 2], corners[i * 2 + 1]);
        }
        return points;
    }

    public void setPoints(Point[] points) {
        if (points == null) {
            corners = null;
            return;
        }
        corners = new int[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            if (points[i] != null) {
                corners[i * 2] = points[i].x;
                corners[i * 2 + 1] = points[i].y;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CameraImage{originalPath=").append(originalPath)
                .append(", croppedPath=").append(croppedPath)
                .append(", processedPath=").append(processedPath)
                .append(", corners=");
        if (corners == null) {
            sb.append("null");
        } else {
            sb.append('[');
            for (int i = 0; i < corners.length; i += 2) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append('(').append(corners[i]).append(',').append(corners[i + 1]).append(')');
            }
            sb.append(']');
        }
        return sb.append('}').toString();
    }
}
