package unnamed;

import android.graphics.Point;

import com.lzy.imagepicker.bean.ImageItem;

/**
 * Starts the recognize service on one image, split into the blocks given by points (one Point[]
 * per block).
 */
public class RecognizeStartEvent {

    public Point[][] points;
    public String imagePath;
    public ImageItem.LANGUAGE language;
    public boolean keepOrientation;

    public RecognizeStartEvent(Point[][] points, String imagePath, ImageItem.LANGUAGE language, boolean keepOrientation) {
        this.points = points;
        this.imagePath = imagePath;
        this.language = language;
        this.keepOrientation = keepOrientation;
    }

    public Point[][] getPoints() {
        return points;
    }

    public String getImagePath() {
        return imagePath;
    }

    public ImageItem.LANGUAGE getLanguage() {
        return language;
    }

    public boolean isKeepOrientation() {
        return keepOrientation;
    }
}
