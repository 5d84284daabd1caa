// Stand-in for Pixelnetica Image SDK's MetaImage (com.pixelnetica.imagesdk, commercial, native, vendor repository only): a bitmap with the file it came from.
package com.pixelnetica.imagesdk;

import android.graphics.Bitmap;

public class MetaImage {
    private final Bitmap bitmap;

    public MetaImage(Bitmap bitmap, String filePath) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
