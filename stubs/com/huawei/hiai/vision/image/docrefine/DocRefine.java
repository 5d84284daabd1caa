// Stand-in for Huawei HiAI's DocRefine (com.huawei.hiai.vision, device engine of Huawei phones, not on Maven Central): the document engine is absent here, so prepare() and docDetect() fail.
package com.huawei.hiai.vision.image.docrefine;

import android.content.Context;

import com.huawei.hiai.vision.common.VisionCallback;
import com.huawei.hiai.vision.common.VisionImage;
import com.huawei.hiai.vision.visionkit.image.detector.DocCoordinates;

public class DocRefine {
    /** Result code when no HiAI engine is installed; 0 would mean success. */
    public static final int ENGINE_ABSENT = -1;

    public DocRefine(Context context) {
    }

    public int prepare() {
        return ENGINE_ABSENT;
    }

    /**
     * Leaves the coordinates unset and reports the absent engine.
     */
    public int docDetect(VisionImage image, DocCoordinates result, VisionCallback<DocCoordinates> callback) {
        if (callback != null) {
            callback.onError(ENGINE_ABSENT);
        }
        return ENGINE_ABSENT;
    }

    public void release() {
    }
}
