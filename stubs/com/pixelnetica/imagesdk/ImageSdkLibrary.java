// Stand-in for Pixelnetica Image SDK's ImageSdkLibrary (com.pixelnetica.imagesdk, commercial, native, vendor repository only): its licence check stays in force and refuses, so the SDK never loads.
package com.pixelnetica.imagesdk;

import android.app.Application;
import android.util.Log;

public class ImageSdkLibrary {
    private static final String TAG = "ImageSdkLibrary";
    private static boolean loaded;

    public ImageSdkLibrary() {
    }

    /**
     * No genuine licence can be verified without the vendor's native library, so every key,
     * including the placeholder, is refused and the SDK stays unloaded.
     */
    public static synchronized boolean load(Application application, String licenseKey, int mode) {
        loaded = false;
        Log.w(TAG, "Image SDK licence not accepted; the SDK is not loaded");
        return loaded;
    }

    /** Without a loaded (licensed) SDK there is no processing instance to hand out. */
    public ImageProcessing newProcessingInstance() {
        throw new IllegalStateException("Image SDK is not loaded: licence refused");
    }
}
