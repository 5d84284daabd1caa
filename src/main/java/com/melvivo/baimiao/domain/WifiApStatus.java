package com.melvivo.baimiao.domain;

/**
 * 热点状态变化（由广播接收器在总线上发出）：status 为 WifiManager 的热点状态，
 * 12 表示正在开启，13 表示已开启。
 */
public class WifiApStatus {
    public int status;

    public WifiApStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
