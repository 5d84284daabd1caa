package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 通用返回：code、message 及任意类型的 value（如 PostMessage<VipLevel>）。
 */
public class PostMessage<T> implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public String message;
    public T value;

    public PostMessage() {
    }

    public PostMessage(int code, String message, T value) {
        this.code = code;
        this.message = message;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "PostMessage{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }
}
