// Stand-in for Huawei HiAI's VisionImage (com.huawei.hiai.vision, device engine of Huawei phones, not on Maven Central): an image handed to a vision engine.
package com.huawei.hiai.vision.common;

import android.graphics.Bitmap;

public class VisionImage {
    private final Bitmap bitmap;

    private VisionImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static VisionImage fromBitmap(Bitmap bitmap) {
        return new VisionImage(bitmap);
    }
}
