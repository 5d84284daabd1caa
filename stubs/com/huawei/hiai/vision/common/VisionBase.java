// Stand-in for Huawei HiAI's VisionBase (com.huawei.hiai.vision, device engine of Huawei phones, not on Maven Central): the engine is absent here, so binding reports the service disconnected.
package com.huawei.hiai.vision.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VisionBase {

    public static void init(Context context, final ConnectionCallback callback) {
        if (callback == null) {
            return;
        }
        // Binding is asynchronous on a device; the answer comes later on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onServiceDisconnect();
            }
        });
    }
}
