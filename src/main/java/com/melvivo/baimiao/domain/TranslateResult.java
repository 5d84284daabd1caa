/*
 * Translation outcome: error_code plus a list of pieces, each holding only its translated text
 * dst. trans_result starts as an empty list, so a new instance iterates zero pieces instead of
 * failing on null.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 一段文字的翻译结果：error_code 大于 0 表示翻译失败，trans_result 为逐段的原文和译文。
 */
public class TranslateResult implements Serializable {
    public static final long serialVersionUID = 1L;
    public int error_code;
    public ArrayList<TransResult> trans_result = new ArrayList<>();

    public int getError_code() {
        return error_code;
    }

    public ArrayList<TransResult> getTrans_result() {
        return trans_result;
    }

    @Override
    public String toString() {
        return "TranslateResult{" +
                "error_code=" + error_code +
                ", trans_result=" + trans_result +
                '}';
    }

    public static class TransResult implements Serializable {
        public String dst;

        public String getDst() {
            return dst;
        }

        @Override
        public String toString() {
            return "TransResult{dst='" + dst + "'}";
        }
    }
}
