package com.melvivo.baimiao.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.greenrobot.eventbus.EventBus;

import unnamed.NetworkStateEvent;

/**
 * The connectivity-change receiver used before API 21 (NetworkMonitor does this job from 21 on):
 * posts the new network state as a NetworkStateEvent.
 */
public class WifiConnectChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        EventBus.getDefault().post(new NetworkStateEvent(info != null && info.isConnected()
                ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
