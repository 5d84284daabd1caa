// Stand-in for the Weibo SDK's WBAPIFactory (io.github.sinaweibosdk:core, proprietary, native libraries for Android ABIs only): no Weibo client or SDK engine is here, so registering fails and nothing is shared.
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

public class WBAPIFactory {

    public static IWBAPI createWBAPI(Context context) {
        return new WbApi();
    }

    private static class WbApi implements IWBAPI {
        private static final String TAG = "WBAPI";
        /** Result extra the Weibo client puts on the share result: 0 ok, 1 cancelled, 2 failed. */
        private static final String EXTRA_RESP_ERRCODE = "_weibo_resp_errcode";

        @Override
        public void registerApp(Context context, AuthInfo authInfo, SdkListener listener) {
            if (listener != null) {
                listener.onInitFailure(new IllegalStateException("Weibo SDK engine not available"));
            }
        }

        @Override
        public void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly) {
            Log.w(TAG, "Weibo SDK not registered; nothing shared");
        }

        @Override
        public void doResultIntent(Intent data, WbShareCallback callback) {
            if (data == null || callback == null || data.getExtras() == null
                    || !data.getExtras().containsKey(EXTRA_RESP_ERRCODE)) {
                return;
            }
            switch (data.getIntExtra(EXTRA_RESP_ERRCODE, -1)) {
                case 0:
                    callback.onComplete();
                    break;
                case 1:
                    callback.onCancel();
                    break;
                default:
                    callback.onError(new UiError());
                    break;
            }
        }
    }
}
