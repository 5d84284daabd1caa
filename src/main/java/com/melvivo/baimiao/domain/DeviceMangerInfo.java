package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 当前设备的登录记录返回：value.type 为 0 表示本设备已被下线。
 */
public class DeviceMangerInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public String message;
    public DeviceManger value;

    public DeviceMangerInfo() {
    }

    public DeviceMangerInfo(int code, String message, DeviceManger value) {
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

    public DeviceManger getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(DeviceManger value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "DeviceMangerInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }
}
