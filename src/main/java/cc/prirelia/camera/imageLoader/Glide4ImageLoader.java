package cc.prirelia.camera.imageLoader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.lzy.imagepicker.loader.ImageLoader;

/**
 * The image picker's loader. It decodes local files itself (no Glide on the class path): the
 * grid gets a copy sampled down to the cell size, the preview one sampled to the screen size.
 */
public class Glide4ImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        imageView.setImageBitmap(decode(path, width, height));
    }

    @Override
    public void displayImagePreview(Activity activity, String path, ImageView imageView, int width, int height) {
        imageView.setImageBitmap(decode(path, width, height));
    }

    @Override
    public void clearMemoryCache() {
        // Nothing is cached.
    }

    /**
     * Largest power-of-two sample that keeps both sides at least the requested size; a size of 0
     * or less means no limit on that side.
     */
    private static Bitmap decode(String path, int width, int height) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        if (width > 0 && height > 0) {
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
