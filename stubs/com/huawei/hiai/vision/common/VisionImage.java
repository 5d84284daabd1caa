// Stand-in for Huawei HiAI's VisionImage (com.huawei.hiai.vision, device engine of Huawei phones, not on Maven Central): an image handed to a vision engine.
package com.huawei.hiai.vision.common;

import android.graphics.Bitmap;

/**
 * The engine is absent, so the image is not kept.
 */
public class VisionImage {

    public static VisionImage fromBitmap(Bitmap bitmap) {
        return new VisionImage();
    }
}
