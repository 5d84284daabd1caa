/*
 * Collects request parameters in two public maps, text by name and files by name. getStringParams
 * and getFileParams return these same maps, so a caller's changes write into this object.
 */
package com.melvivo.baimiao.domain;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 描述：请求参数的基类，文字参数和文件参数分别按名字保存。
 */
public class GeneralBasicParams implements RequestParams {

    public Map<String, String> stringParams = new HashMap<>();
    public Map<String, File> fileParams = new HashMap<>();

    public void putParam(String key, String value) {
        // A null value removes the key, so putParam("x", null) deletes an earlier "x" rather than
        // storing null.
        if (value != null) {
            stringParams.put(key, value);
        } else {
            stringParams.remove(key);
        }
    }

    public void putParam(String key, boolean value) {
        // Booleans are stored as the strings "true" and "false".
        stringParams.put(key, value ? "true" : "false");
    }

    @Override
    public Map<String, String> getStringParams() {
        return stringParams;
    }

    @Override
    public Map<String, File> getFileParams() {
        return fileParams;
    }
}
