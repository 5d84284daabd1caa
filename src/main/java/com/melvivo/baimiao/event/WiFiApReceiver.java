package com.melvivo.baimiao.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvivo.baimiao.domain.WifiApStatus;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives "android.net.wifi.WIFI_AP_STATE_CHANGED" and posts the new hotspot state (WifiManager's
 * extra "wifi_state": 10 disabling, 11 disabled, 12 enabling, 13 enabled, 14 failed) as a
 * WifiApStatus.
 */
public class WiFiApReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(intent.getAction())) {
            EventBus.getDefault().post(new WifiApStatus(intent.getIntExtra("wifi_state", 11)));
        }
    }
}
