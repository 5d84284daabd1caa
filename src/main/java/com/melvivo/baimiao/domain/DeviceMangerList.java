/*
 * List form of the device-login response: a code plus an ArrayList of DeviceManger records. value
 * stays null unless it is set, so check it before iterating.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 登录设备列表返回。
 */
public class DeviceMangerList implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public ArrayList<DeviceManger> value;

    public int getCode() {
        return code;
    }

    public ArrayList<DeviceManger> getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "DeviceMangerList{" +
                "code=" + code +
                ", value=" + value +
                '}';
    }
}
