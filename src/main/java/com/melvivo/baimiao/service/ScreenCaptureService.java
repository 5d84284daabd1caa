/*
 * Keeps a foreground notification up while notification display is enabled or the service was
 * launched from a tile, and removes it otherwise. Each start command, and each of the two
 * broadcasts the receiver listens for, re-runs updateForeground. That method reads the stored
 * is_show_notify string and either calls startForeground or stopForegroundIfIdle.
 */
package com.melvivo.baimiao.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import unnamed.ClickUtils;
import unnamed.AppUtils;
import unnamed.Logger;
import unnamed.NotificationHelper;
import unnamed.PrefsHelper;

public final class ScreenCaptureService extends Service {
    public final static String TAG = ScreenCaptureService.class.getSimpleName();

    public static final int NOTIFICATION_ID = 10010;

    private boolean foregroundStarted = false;
    private boolean serviceStarted;
    private boolean fromTile = false;
    private boolean fromTileEnd = false;

    private NotificationHelper notificationHelper;

    /**
     * Both actions refresh the notification. total_switch_broadcast first stores is_show_notify as
     * false, so afterwards only a tile launch keeps the service in the foreground.
     */
    BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info(TAG, "clipboardBroadcastReceiver .... ");
            if (intent != null && intent.getAction() != null) {
                Logger.info(TAG, "clipboardBroadcastReceiver .... " + intent.getAction());
                if (intent.getAction().equals("total_switch_broadcast")) { //行为：刷新通知
                    foregroundStarted = false;
                    //关闭显示通知
                    ClickUtils.saveString(ScreenCaptureService.this, "is_show_notify", "false");
                    refreshForeground();
                } else { //其它行为：刷新通知
                    refreshForeground();
                }
            }
        }
    };

    private void updateForeground() {
        foregroundStarted = false;

        //判断点击通知状态
        String isShowNotify = ClickUtils.getString(this, "is_show_notify");
        // First-run seeding: when no string is stored, the PrefsHelper boolean (default false) is
        // copied in as "true" or "false" and read back, so later calls use the stored string.
        if (AppUtils.isBlank(isShowNotify)) {
            boolean clipboardListenOpen = PrefsHelper.getBoolean("is_show_notify", false);
            isShowNotify = clipboardListenOpen ? "true" : "false";
            ClickUtils.saveString(this, "is_show_notify", isShowNotify);
            isShowNotify = ClickUtils.getString(this, "is_show_notify");
        }

        // fromTile overrides the setting, so a tile start shows the notification even when display
        // is off.
        if (fromTile || "true".equals(isShowNotify)) {
            if (!foregroundStarted) {
                if (notificationHelper == null) {
                    notificationHelper = new NotificationHelper(this);
                }

                // prepare runs before getNotification on every start, and startForeground reuses
                // NOTIFICATION_ID, replacing any notification already shown.
                notificationHelper.prepare();
                startForeground(NOTIFICATION_ID, notificationHelper.getNotification());
                foregroundStarted = true;
                serviceStarted = false;
            }
        } else {
            stopForegroundIfIdle();
        }
    }

    private void refreshForeground() {
        foregroundStarted = false;
        updateForeground();
    }

    private void stopForegroundIfIdle() {
        // Removes the notification only while serviceStarted is false; stopForeground(true) also
        // clears it, and any exception is dropped.
        if (!serviceStarted) {
            try {
                stopForeground(true);
            } catch (Exception ex) {
            }
            foregroundStarted = false;
            serviceStarted = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        updateForeground();

        // 创建广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("broadcast_clipboard_listen_service_modified");
        filter.addAction("total_switch_broadcast");
        // Not exported: only this app's broadcasts reach it (an unflagged receiver is refused on Android 14).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        serviceStarted = false;
        // Unregisters the receiver that onCreate registered.
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(TAG, "onStartCommand...");
        // With START_STICKY the intent may be null on restart, in which case the previous tile
        // flags are kept.
        if (intent != null) {
            fromTile = intent.getBooleanExtra("fromTile", false);
            fromTileEnd = intent.getBooleanExtra("fromTileEnd", false);
        }

        updateForeground();
        return START_STICKY;
    }

    public static void startCaptureService(Context context) {
        // A plain startService call; the service moves itself to the foreground only when
        // updateForeground decides to.
        context.startService(new Intent(context, ScreenCaptureService.class));
    }
}
