package com.melvivo.baimiao.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 登录设备列表返回。
 */
public class DeviceMangerList implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public String message;
    public ArrayList<DeviceManger> value;

    public DeviceMangerList() {
    }

    public DeviceMangerList(int code, String message, ArrayList<DeviceManger> value) {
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

    public ArrayList<DeviceManger> getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(ArrayList<DeviceManger> value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "DeviceMangerList{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }
}
