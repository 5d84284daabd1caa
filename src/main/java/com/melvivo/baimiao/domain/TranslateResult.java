package com.melvivo.baimiao.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 一段文字的翻译结果：error_code 大于 0 表示翻译失败，trans_result 为逐段的原文和译文。
 */
public class TranslateResult implements Serializable {
    public static final long serialVersionUID = 1L;
    public String from;
    public String to;
    public int error_code;
    public String error_msg;
    public ArrayList<TransResult> trans_result = new ArrayList<>();

    public TranslateResult() {
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public int getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public ArrayList<TransResult> getTrans_result() {
        return trans_result;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public void setTrans_result(ArrayList<TransResult> trans_result) {
        this.trans_result = trans_result;
    }

    @Override
    public String toString() {
        return "TranslateResult{" +
                "from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", error_code=" + error_code +
                ", trans_result=" + trans_result +
                '}';
    }

    public static class TransResult implements Serializable {
        public String src;
        public String dst;

        public TransResult() {
        }

        public TransResult(String src, String dst) {
            this.src = src;
            this.dst = dst;
        }

        public String getSrc() {
            return src;
        }

        public String getDst() {
            return dst;
        }

        public void setSrc(String src) {
            this.src = src;
        }

        public void setDst(String dst) {
            this.dst = dst;
        }

        @Override
        public String toString() {
            return "TransResult{src='" + src + "', dst='" + dst + "'}";
        }
    }
}
