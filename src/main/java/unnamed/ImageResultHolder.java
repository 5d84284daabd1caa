/*
 * Pairs a GeneralResult with the ImageItem it belongs to in a mutable holder; the no-argument
 * constructor leaves both fields null until the setters fill them.
 */
package unnamed;

import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.domain.GeneralResult;

public class ImageResultHolder {

    public GeneralResult result;
    public ImageItem image;

    public ImageResultHolder() {
    }

    public void setResult(GeneralResult result) {
        this.result = result;
    }

    public GeneralResult getResult() {
        return result;
    }

    public ImageResultHolder(GeneralResult result, ImageItem image) {
        this.result = result;
        this.image = image;
    }

    public ImageItem getImage() {
        return image;
    }

    public void setImage(ImageItem image) {
        this.image = image;
    }

}
