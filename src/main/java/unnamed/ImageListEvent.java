package unnamed;

import com.lzy.imagepicker.bean.ImageItem;

import java.util.ArrayList;

/**
 * Hands a list of images to the recognize service. batch tells a batch run from a normal one,
 * which the service reports to the server as the recognize type.
 */
public class ImageListEvent {

    public ArrayList<ImageItem> images;
    public boolean batch;

    public ImageListEvent(ArrayList<ImageItem> images, boolean batch) {
        this.images = images;
        this.batch = batch;
    }

    public ArrayList<ImageItem> getImages() {
        return images;
    }

    public boolean isBatch() {
        return batch;
    }
}
