// Stand-in for the Weibo SDK's ImageObject (io.github.sinaweibosdk:core, proprietary, native libraries for Android ABIs only): an image to share.
package com.sina.weibo.sdk.api;

public class ImageObject {
    public String identify;
    public byte[] thumbData;
    public byte[] imageData;
}
