// Stand-in for the Weibo SDK's AuthInfo (io.github.sinaweibosdk:core, proprietary, native libraries for Android ABIs only): the app key, redirect URL and scope.
package com.sina.weibo.sdk.auth;

import android.content.Context;

/**
 * The stand-in Weibo API reads none of it.
 */
public class AuthInfo {

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
