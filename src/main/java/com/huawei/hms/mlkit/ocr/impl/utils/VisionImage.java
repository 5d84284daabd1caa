package com.huawei.hms.mlkit.ocr.impl.utils;

import android.graphics.Bitmap;

/**
 * one camera frame handed to the tracker and the OCR engine.
 */
public class VisionImage {
    public final Bitmap bitmap;

    private VisionImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static VisionImage fromBitmap(Bitmap bitmap) {
        return new VisionImage(bitmap);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
