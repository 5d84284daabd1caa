/*
 * Forwards to android.util.Log. Two-argument methods take a tag and a message, one-argument ones
 * use DEFAULT_TAG, and the Throwable variants pass the throwable so that its stack trace is
 * logged. Every message goes through String.valueOf, so a null message is logged as the text
 * "null".
 */
package unnamed;

import android.util.Log;

/**
 * 日志工具类，基于 android.util.Log。
 * 两个参数的方法为 (tag, message)；只有一个参数的方法使用默认标签 DEFAULT_TAG。
 * 级别：log、debug、d 为 DEBUG；info、i 为 INFO；w 为 WARN；e、error、logException 为 ERROR。
 */
public class Logger {

    /**
     * The tag for every one-argument method and for logException.
     */
    public static final String DEFAULT_TAG = "App";

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void debug(Throwable t) {
        Log.d(DEFAULT_TAG, String.valueOf(t), t);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    public static void error(String msg) {
        Log.e(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void logException(Throwable t) {
        Log.e(DEFAULT_TAG, String.valueOf(t), t);
    }
}
