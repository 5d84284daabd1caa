package com.melvivo.baimiao.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Background service started with the main screen, plus the registry of open screens: each screen
 * registers itself under its tag in onCreate, so another screen can find and finish it later
 * (e.g. a successful WeChat login closes LoginActivity).
 */
public class BaseService extends Service {

    private static final Map<String, WeakReference<Activity>> activities = new HashMap<>();

    /**
     * Registers the screen under the tag, replacing an earlier screen with the same tag.
     */
    public static void register(Activity activity, String tag) {
        synchronized (activities) {
            activities.put(tag, new WeakReference<>(activity));
        }
    }

    /**
     * The registered screen with this tag, or null if there is none or it is finishing.
     */
    public static Activity findActivity(String tag) {
        synchronized (activities) {
            WeakReference<Activity> ref = activities.get(tag);
            Activity activity = ref == null ? null : ref.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                activities.remove(tag);
                return null;
            }
            return activity;
        }
    }

    /**
     * Forgets every registered screen and stops the service.
     */
    public static void stop(Context context) {
        synchronized (activities) {
            activities.clear();
        }
        context.stopService(new Intent(context, BaseService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
