// Stand-in for com.lzy.imagepicker.bean.ImageItem of the app's fork of the lzy ImagePicker library (not served by any registry).
package com.lzy.imagepicker.bean;

import android.graphics.Point;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * One picked image: the file the picker found, plus the fork's crop, filter and recognition state.
 */
public class ImageItem implements Serializable {

    public enum LANGUAGE {NONE, AUTO, CN_EN, EN, JP, KO, FR, GE, SPA, RUS, HAND_WRITING, OTHER}

    public enum TYPE {TEXT, TABLE, VERTICAL_TEXT, RANDOM_AREA}

    public enum OCR_ENGINE {BAIDU, HW_LOCAL, HW_REMOTE}

    public String name;
    public String path;
    public long size;
    public int width;
    public int height;
    public String mimeType;
    public long addTime;

    public String originName;
    public String originPath;
    public long originSize;
    public int originWidth;
    public int originHeight;

    public String croppedName;
    public String croppedPath;
    public long croppedSize;
    public int croppedWidth;
    public int croppedHeight;

    public LANGUAGE recognizeLanguage = LANGUAGE.NONE;
    public TYPE recognizeType = TYPE.TEXT;
    public OCR_ENGINE ocrEngine = OCR_ENGINE.BAIDU;
    public int colorFilter;
    public String colorFilterBasePath;
    public Point[] detectPoints;
    public boolean isLongImageItem;
    public float resizeScale;
    public String generalResult;
    public int generalResultRowNum;

    /** Two items are the same image when path and add time match. */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ImageItem) {
            ImageItem item = (ImageItem) o;
            return this.path != null && this.path.equalsIgnoreCase(item.path) && this.addTime == item.addTime;
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return "ImageItem{path='" + path + "', croppedPath='" + croppedPath + "', " + width + "x" + height + "}";
    }

    /** android.graphics.Point is not Serializable, so the detected corners travel as x/y pairs. */
    private void writeObject(ObjectOutputStream out) throws IOException {
        Point[] points = detectPoints;
        detectPoints = null;
        try {
            out.defaultWriteObject();
        } finally {
            detectPoints = points;
        }
        int[] xy = null;
        if (points != null) {
            xy = new int[points.length * 2];
            for (int i = 0; i < points.length; i++) {
                xy[i * 2] = points[i] == null ? 0 : points[i].x;
                xy[i * 2 + 1] = points[i] == null ? 0 : points[i].y;
            }
        }
        out.writeObject(xy);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        int[] xy = (int[]) in.readObject();
        if (xy != null) {
            detectPoints = new Point[xy.length / 2];
            for (int i = 0; i < detectPoints.length; i++) {
                detectPoints[i] = new Point(xy[i * 2], xy[i * 2 + 1]);
            }
        }
    }
}
