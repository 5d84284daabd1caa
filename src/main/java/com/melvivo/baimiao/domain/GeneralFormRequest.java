/*
 * Models a form-recognition reply as a serializable envelope with a log id, an error code and
 * message, and one nested FormRequest result. FormRequest carries a request id, a result_data
 * string, a percent value and its own ret_code and ret_msg pair. A reply therefore has two
 * separate status levels: the envelope's error fields and the result's return fields. FormRequest
 * is an inner, non-static class, so a result can only be built from an existing envelope, as
 * outer.new FormRequest(...).
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

public class GeneralFormRequest implements Serializable {
    /**
     * Explicit serialization version for the envelope only; the nested FormRequest declares none,
     * so its version is computed from its class shape and shifts whenever its fields change.
     */
    public static final long serialVersionUID = 1L;
    public long log_id;
    public int error_code;
    public String error_msg;
    /**
     * May be null; toString then prints result=null rather than failing, because string
     * concatenation turns a null reference into the text null.
     */
    public FormRequest result;

    public GeneralFormRequest(long log_id, int error_code, String error_msg, FormRequest result) {
        this.log_id = log_id;
        this.error_code = error_code;
        this.error_msg = error_msg;
        this.result = result;
    }

    public int getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    public long getLog_id() {
        return log_id;
    }

    public FormRequest getResult() {
        return result;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public void setLog_id(long log_id) {
        this.log_id = log_id;
    }

    public void setResult(FormRequest result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "GeneralFormRequest{" +
                "log_id=" + log_id +
                ", error_code=" + error_code +
                ", error_msg='" + error_msg + '\'' +
                ", result=" + result +
                '}';
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * Being non-static, each instance keeps a hidden reference to the GeneralFormRequest that
     * created it, so serializing a FormRequest also writes that envelope.
     */
    public class FormRequest implements Serializable {
        public String request_id;
        public String result_data;
        /**
         * Stored without any range check, so a caller passing 150 or -1 gets that same value back
         * from getPercent.
         */
        public int percent;
        public int ret_code;
        public String ret_msg;

        public FormRequest(String request_id, String result_data, int percent, int ret_code, String ret_msg) {
            this.request_id = request_id;
            this.result_data = result_data;
            this.percent = percent;
            this.ret_code = ret_code;
            this.ret_msg = ret_msg;
        }

        public int getPercent() {
            return percent;
        }

        public String getRequest_id() {
            return request_id;
        }

        public String getResult_data() {
            return result_data;
        }

        public int getRet_code() {
            return ret_code;
        }

        public String getRet_msg() {
            return ret_msg;
        }

        public void setPercent(int percent) {
            this.percent = percent;
        }

        public void setRequest_id(String request_id) {
            this.request_id = request_id;
        }

        public void setResult_data(String result_data) {
            this.result_data = result_data;
        }

        public void setRet_code(int ret_code) {
            this.ret_code = ret_code;
        }

        public void setRet_msg(String ret_msg) {
            this.ret_msg = ret_msg;
        }

        @Override
        public String toString() {
            // This text appears inside the envelope's own toString output whenever a result is
            // set, because the outer method concatenates result directly.
            return "FormRequest{" +
                    "request_id='" + request_id + '\'' +
                    ", result_data='" + result_data + '\'' +
                    ", percent=" + percent +
                    ", ret_code=" + ret_code +
                    ", ret_msg='" + ret_msg + '\'' +
                    '}';
        }
    }
}
