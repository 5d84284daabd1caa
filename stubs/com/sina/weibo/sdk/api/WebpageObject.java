// Stand-in for the Weibo SDK's WebpageObject (io.github.sinaweibosdk:core, proprietary, native libraries for Android ABIs only): a web page to share.
package com.sina.weibo.sdk.api;

public class WebpageObject {
    public String identify;
    public String title;
    public String description;
    public byte[] thumbData;
    public String actionUrl;
    public String defaultText;
}
