/*
 * Generic response envelope: code and message with a value of type T, so one class serves
 * endpoints whose values differ in shape. Java serialization fails with NotSerializableException
 * if the value held is not Serializable.
 */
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

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getValue() {
        return value;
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
