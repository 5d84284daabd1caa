package unnamed;

import com.lzy.imagepicker.bean.ImageItem;

/**
 * Result of one image sent to OCR, delivered on the main thread. item is the image as it was
 * handed to OCR; image is the copy that was recognized (its path is the file actually sent, its
 * originPath the key of item, its resizeScale the ratio of the sent size to the source size).
 */
public interface OcrCallback<T> {

    void onSuccess(T result, ImageItem item, ImageItem image);

    void onError(String error, ImageItem item, ImageItem image);
}
