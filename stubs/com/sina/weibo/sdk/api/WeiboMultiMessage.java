// Stand-in for the Weibo SDK's WeiboMultiMessage (io.github.sinaweibosdk:core, proprietary, native libraries for Android ABIs only): the objects of one share.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public ImageObject imageObject;
    public WebpageObject mediaObject;
}
