/*
 * Wraps one DeviceManger record for the current device. Unlike DeviceMangerList, it has no code
 * field, so only value is read.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

/**
 * 当前设备的登录记录返回：value.type 为 0 表示本设备已被下线。
 */
public class DeviceMangerInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public DeviceManger value;

    public DeviceManger getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "DeviceMangerInfo{" +
                "value=" + value +
                '}';
    }
}
