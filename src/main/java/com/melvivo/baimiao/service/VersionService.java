/*
 * Downloads an upgrade package in a started service, shows its progress in a notification, and
 * then hands the file to the system installer. onStartCommand reads the "mode", "app_name" and
 * "upgrade_url" extras. Any mode other than 3 calls startDownload, which picks a target file and
 * registers a listener with the application's downloader. The listener turns its callbacks into
 * messages for DownloadHandler, which updates the notification, clears the application's
 * downloading flag on success or failure, and ends by calling stopDownload to remove the
 * notification and stop the service. The handler reaches the service only through a WeakReference
 * and the static accessors below.
 */
package com.melvivo.baimiao.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;

import java.io.File;
import java.lang.ref.WeakReference;

import unnamed.Logger;
import unnamed.DownloadListener;
import unnamed.ToastUtils;

/**
 * 下载新版本安装包
 */
@SuppressLint("NewApi")
public class VersionService extends Service {
    public static final String TAG = VersionService.class.getSimpleName();

    /**
     * Message codes for DownloadHandler; a MSG_PROGRESS message carries a percentage in arg1.
     */
    public final static int MSG_PROGRESS = 0;
    public final static int MSG_FAILURE = 1;
    public final static int MSG_SUCCESS = 2;

    /**
     * The same id is used to create the channel and to build every notification, so both must
     * match for the notification to post on Android 8 and later.
     */
    public static final String CHANNEL_ID = "1122";
    public static final String CHANNEL_NAME = "baimiaoUpgrade";

    /**
     * Only the last path segment is used as the file name, e.g. "a/b/app.apk" gives "app.apk".
     */
    public volatile String appName;
    public String upgradeUrl;

    /**
     * Set by startDownload and read by DownloadHandler on success to build the install URI.
     */
    public File downloadFile;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * service, which is the main thread.
     */
    public DownloadHandler handler = new DownloadHandler(this);
    public MainApplication application;

    /**
     * The static accessors below let the static DownloadHandler reach instance state and private
     * methods.
     */
    public static DownloadHandler getHandler(VersionService versionService) {
        return versionService.handler;
    }

    public static String getTag() {
        return TAG;
    }

    public static final String NOTIFICATION_TITLE = "白描更新文件下载";

    public static File getDownloadFile(VersionService versionService) {
        return versionService.downloadFile;
    }

    public NotificationManager notificationManager;
    /**
     * Both fields hold the same system service; channelManager creates the channel, posts the
     * notification and clears it, while notificationManager only cancels id 0.
     */
    public NotificationManager channelManager;
    public NotificationCompat.Builder notificationBuilder;
    public int notificationId = 0;
    /**
     * Highest percentage shown so far; the handler only redraws when a message carries a larger
     * value.
     */
    public int progress = 0;

    public static void stopDownload(VersionService versionService) {
        versionService.stopDownload();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        application = (MainApplication) getApplication();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Logger.i(TAG, "service-onStartCommand()");
        // The cast keeps only the low 32 bits of the time, so the id can be negative; each start
        // command gets a new id.
        notificationId = (int) System.currentTimeMillis();
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        // The channel is created once per service instance, and only on API 26 and later (SDK_INT
        // above N_MR1, which is 25).
        if (channelManager == null) {
            channelManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            /**适配Android 8*/
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N_MR1) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                channelManager.createNotificationChannel(notificationChannel);
            }
        }
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        }
        // With START_STICKY the system can restart the service with a null intent, in which case
        // nothing is started or stopped.
        if (intent != null) {
            int mode = intent.getIntExtra("mode", -1);
            appName = intent.getStringExtra("app_name");
            upgradeUrl = intent.getStringExtra("upgrade_url");
            Logger.i(TAG, "mode : " + mode);
            // A missing mode reads as -1 and therefore starts a download too.
            if (mode != 3) {
                startDownload();
            } else {
                stopDownload();
            }
        }
        return START_STICKY;
    }

    public static int setProgress(VersionService versionService, int progress) {
        versionService.progress = progress;
        return progress;
    }

    public static int getProgress(VersionService versionService) {
        return versionService.progress;
    }

    private int getNotificationIcon() {
        // Lollipop and later get the transparent drawable as the small icon; older versions use
        // the launcher mipmap.
        boolean whiteIcon = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
        int icon;
        if (whiteIcon) {
            icon = R.drawable.ic_launcher_trans;
        } else {
            icon = R.mipmap.ic_launcher;
        }
        return icon;
    }

    private void stopDownload() {

        Logger.i(TAG, "stop() ");
        // Removing pending progress messages ends the 50 ms polling loop in DownloadHandler.
        handler.removeMessages(MSG_PROGRESS);
        notificationManager.cancel(0);
        channelManager.cancelAll();
        // Reset so the first percentage of the next download is greater than the stored value and
        // gets drawn.
        progress = 0;
        stopSelf();
    }

    public static void updateNotification(VersionService service, int progress) {

        service.showNotification(progress);
    }

    public void startDownload() {
        // Clears messages left from an earlier download so they cannot act on this one.
        handler.removeMessages(MSG_PROGRESS);
        handler.removeMessages(MSG_FAILURE);
        handler.removeMessages(MSG_SUCCESS);
        /**检测是否有sdcard*/
        String fileName = new File(appName.toString()).getName();
        // With mounted external storage the file goes into the app-specific external "files"
        // folder; otherwise it goes into the internal cache directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            downloadFile = new File(getExternalFilesDir("files").toString(), fileName);
        } else {
            downloadFile = new File(getCacheDir(), fileName);
        }

        MainApplication.getInstance().getDownloader().getRequest()
                .url(upgradeUrl)
                .path(downloadFile.getAbsolutePath())
                .context(VersionService.this)
                .start(new DownloadListener() {
                    @Override
                    public void onStart(long totalSize) {
                        Logger.i(TAG, "doDownload onStart");
                    }

                    @Override
                    public void onSuccess(File result) {
                        Logger.d(TAG, "onSuccess:" + result.getAbsolutePath());
                        // Pending progress is dropped first so that no progress redraw is handled
                        // after the success message.
                        handler.removeMessages(MSG_PROGRESS);
                        handler.sendEmptyMessage(MSG_SUCCESS);
                    }

                    @Override
                    public void onLoading(long current, long total) {
                        Logger.d(TAG, "onLoading:" + total + "--" + current);
                        Message msg = new Message();
                        msg.what = MSG_PROGRESS;
                        // The multiplication is done in long before the division, e.g. 512 of 2048
                        // bytes gives 51200 / 2048 = 25.
                        msg.arg1 = (int) ((current * 100) / total);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onFailure(String msg) {

                        Logger.e(TAG, "doDownload onFailure:" + msg);
                        handler.removeMessages(MSG_PROGRESS);
                        handler.sendEmptyMessage(MSG_FAILURE);
                    }
                });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    private void showNotification(int progress) {
        Logger.i(TAG, "displayNotificationMessage : " + progress);
        Intent intent = new Intent(this, VersionService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required from API 23 on; earlier versions pass no flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        notificationBuilder.setChannelId(CHANNEL_ID);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(getNotificationIcon());
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(
                getResources(), R.mipmap.ic_launcher));
        notificationBuilder.setContentTitle(NOTIFICATION_TITLE);
        // Sound and vibration are cleared so each progress redraw is silent.
        notificationBuilder.setSound(null);
        notificationBuilder.setVibrate(null);
        // 注意此处setOngoing为true表明Notification的常驻性，不可点击取消的
        notificationBuilder.setOngoing(true);
        notificationBuilder.setAutoCancel(false);
        // A determinate bar with a maximum of 100, matching the percentage computed in onLoading.
        notificationBuilder.setProgress(100, progress, false);
        Notification notification = notificationBuilder.build();
        // The accent color is applied on API 21 and later.
        if (Build.VERSION.SDK_INT >= 21) {
            notification.color = getResources().getColor(R.color.colorPrimary_light);
        }
        if (channelManager != null) {
            // Reposting under the same notificationId replaces the existing notification in place
            // instead of adding another.
            channelManager.notify(notificationId, notification);
        }
    }

    /**
     * Runs on the service's main looper and turns downloader callbacks into notification updates,
     * an error toast, or an install intent.
     */
    public static class DownloadHandler extends Handler {
        public WeakReference<VersionService> serviceRef;

        public DownloadHandler(VersionService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            VersionService service = serviceRef.get();
            switch (msg.what) {
                case MSG_PROGRESS:
                    // The delayed repeat messages have arg1 0, which never exceeds the stored
                    // progress; only values from onLoading redraw. For example, with progress 25,
                    // a message of 30 redraws and stores 30.
                    if (msg.arg1 > getProgress(service)) {
                        updateNotification(service, msg.arg1);
                        setProgress(service, msg.arg1);
                    }
                    // 50毫秒后再次发送进度消息（已有待处理的进度消息时不再发送）
                    if (!hasMessages(MSG_PROGRESS)) {
                        sendEmptyMessageDelayed(MSG_PROGRESS, 50);
                    }
                    break;
                case MSG_FAILURE:
                    // The downloading flag is cleared before the service is stopped, so a new
                    // download can be requested.
                    service.application.setDownloading(false);
                    ToastUtils.show("文件下载失败，请稍后再试...");
                    stopDownload(service);
                    break;
                case MSG_SUCCESS:
                    service.application.setDownloading(false);
                    try {
                        Intent install = new Intent(Intent.ACTION_VIEW);

                        // From Android 7 on, the file is shared through a FileProvider content URI
                        // with a read grant, and the authority must match the provider the app
                        // declares; earlier versions use a plain file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // NEW_TASK is needed because the activity is started from a Service
                            // context.
                            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Uri contentUri = FileProvider.getUriForFile(service, "com.melvivo.baimiao.fileProvider", getDownloadFile(service));
                            install.setDataAndType(
                                    contentUri,
                                    "application/vnd.android.package-archive");
                        } else {
                            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            install.setDataAndType(
                                    Uri.fromFile(getDownloadFile(service)),
                                    "application/vnd.android.package-archive");
                        }
                        service.startActivity(install);
                    } catch (Exception e) {
                        // Covers failures such as no activity being able to open the package, and
                        // shows a hint to allow installs.
                        e.printStackTrace();
                        ToastUtils.show("安装失败，请确认是否允许第三方安装应用");
                    } finally {
                        // Runs whether or not the installer was launched, so the service always
                        // stops after success.
                        stopDownload(service);
                    }
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }
}
