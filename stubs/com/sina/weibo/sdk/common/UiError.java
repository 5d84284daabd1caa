// Stand-in for the Weibo SDK's UiError (io.github.sinaweibosdk:core, proprietary, native libraries for Android ABIs only): why a share failed.
package com.sina.weibo.sdk.common;

/**
 * The app reads nothing from it.
 */
public class UiError {
}
