// Stand-in for the Weibo SDK's SdkListener (io.github.sinaweibosdk:core, proprietary, native libraries for Android ABIs only): the outcome of registerApp.
package com.sina.weibo.sdk.openapi;

public interface SdkListener {

    void onInitSuccess();

    void onInitFailure(Exception e);
}
