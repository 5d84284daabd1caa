/*
 * Translation response envelope: code and message at the top, with value holding a
 * TranslateResult. A failure can show either in code or in value's error_code, so a caller needs
 * to check both.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 翻译返回：code 403403 表示次数不足，value 为翻译结果。
 */
public class TranslateResultInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public String message;
    public TranslateResult value;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public TranslateResult getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "TranslateResultInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }
}
