/*
 * Hosts an HTTP server inside an Android service so a browser on the same network can list and
 * fetch the selected images, read recognition results, delete files, start recognition and upload
 * files. Event bus messages drive it: a control event registers routes and starts listening, or
 * stops the service, while other events replace the image list and rebuild the path-to-status map.
 * Handlers read those fields and answer with JSON, page text or file streams. Uploads flow through
 * UploadRouteHandler into the one shared UploadFileWriter, and each /files poll re-arms a
 * three-second message that posts WifiConnectionEvent(false) once polling stops.
 */
package com.melvivo.baimiao.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.domain.RecognizeHistoryInfo;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.FileAllDeleteEvent;
import unnamed.FileDeleteEvent;
import unnamed.Logger;
import unnamed.NotificationHelper;
import unnamed.RecognizeAllEvent;
import unnamed.RecognizeHistoryDao;
import unnamed.SaveDirEvent;
import unnamed.WifiConnectionEvent;
import unnamed.WebServiceEvent;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import org.greenrobot.eventbus.EventBus;

public class WebService extends Service {

    // 开始 WebService 的 Intent Action
    public static final String ACTION_START_WEB_SERVICE = "com.melvivo.baimiao.action.START_WEB_SERVICE";

    // 停止 WebService 的 Intent Action
    public static final String ACTION_STOP_WEB_SERVICE = "com.melvivo.baimiao.action.STOP_WEB_SERVICE";

    // 转交 图片文件夹 的 Intent Action
    public static final String ACTION_IMAGE_FOLDER = "com.melvivo.baimiao.action.IMAGE_FOLDER";

    // Notification ID
    public static final int NOTIFICATION_ID = 10011;

    // 关闭传输进度的 Message
    public static final int MSG_CLEAR_FILES_DELAY = 1001;

    public static final String TAG = WebService.class.getSimpleName();

    // Http 头消息的 MediaType (文件类型)
    public static final String MIME_HTML = "text/html;charset=utf-8";
    public static final String MIME_CSS = "text/css;charset=utf-8";
    public static final String MIME_OCTET_STREAM = "application/octet-stream";
    public static final String MIME_JS = "application/javascript";
    public static final String MIME_SWF = "application/x-shockwave-flash";
    public static final String MIME_PNG = "application/x-png";
    public static final String MIME_JPEG = "application/jpeg";
    public static final String MIME_WOFF = "application/x-font-woff";
    public static final String MIME_TTF = "application/x-font-truetype";
    public static final String MIME_EOT = "image/vnd.ms-fontobject";
    public static final String MIME_SVG = "image/svg+xml";
    public static final String MIME_MP3 = "audio/mp3";
    public static final String MIME_MP4 = "video/mpeg4";

    /**
     * Ends with a separator, so readers append names straight onto it; it is fixed in onCreate.
     */
    public String webRootPath;
    /**
     * Built lazily in onStartCommand and only on Android O and later, so it stays null on older
     * versions.
     */
    public NotificationHelper notificationHelper;

    ///////////////////////////////////////////////////////////////////////////
    // 文件上传
    ///////////////////////////////////////////////////////////////////////////
    // 上传的文件需要保存的目录
    public File saveDir;
    // 上传文件写入器
    public UploadFileWriter uploadWriter = new UploadFileWriter();
    // 保存base64编码的文件（如果上传的是base64编码的内容）
    public SaveFileTask saveTask;
    // 上传文件的图片信息
    public ImageFolder imageFolder;
    // 图片文件的识别记录
    public RecognizeHistoryInfo historyInfo;
    // 最近的文件识别状态
    public int recognizeStatus = 0;
    // 文件识别状态信息
    public volatile HashMap<String, Integer> statusMap = new HashMap<>();

    /**
     * When true, pages and static files always come from the bundled wifi assets, even if a copy
     * exists under webRootPath.
     */
    public boolean useAssetsOnly = false;

    /**
     * Gets its routes only when a start event arrives; registerRoutes ends by making it listen on
     * asyncServer.
     */
    public AsyncHttpServer httpServer = new AsyncHttpServer();
    /**
     * Event loop the HTTP server listens on; onDestroy stops both.
     */
    public AsyncServer asyncServer = new AsyncServer();

    /**
     * The no-argument Handler binds to the looper of the thread that builds the service. It
     * carries only the delayed message that ends a /files polling burst.
     */
    public final ServiceHandler handler = new ServiceHandler(this);

    public static String getTag() {
        return TAG;
    }

    /**
     * Returns null until onCreate has run; the upload writer places its target files in this
     * directory.
     */
    public static File getSaveDir(WebService service) {
        return service.saveDir;
    }

    /**
     * Registers on the event bus first so that start, stop and image events can arrive, then
     * computes both directories once. The dated save folder is therefore fixed at creation, and a
     * service that stays up across midnight keeps writing into the folder of its start day.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        EventBus.getDefault().register(this);

        saveDir = new File(createSaveDir());

        webRootPath = buildWebRootPath();
    }

    /**
     * Unregisters from the bus, then stops the HTTP server and its event loop.
     * stopForeground(true) also removes the notification, mirroring the O-only startForeground in
     * onStartCommand.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);

        if (httpServer != null) {
            httpServer.stop();
        }
        if (asyncServer != null) {
            asyncServer.stop();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
    }


    /**
     * Runs on the main thread for every WebServiceEvent. A control event starts or stops serving,
     * and any other event carries the image list and recognition status from the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WebServiceEvent event) {
        Logger.log(TAG, "onMessageEvent WebServiceEvent... ...");
        if (event.isServiceControl()) {
            if (event.isStart()) {
                // 开始服务
                // 注册路由
                registerRoutes();

                // 发送事件
                EventBus.getDefault().post(new SaveDirEvent(saveDir.getAbsolutePath()));
            } else {
                // 停止服务

                // 停止异步任务
                if (saveTask != null && !saveTask.isCancelled()) {
                    // Interrupts a running base64 save before stopSelf, which in turn leads to
                    // onDestroy shutting down both servers.
                    saveTask.cancel(true);
                }
                // 停止服务
                stopSelf();
            }
        } else {
            // 更新图片文件: the server's threads read a copy, as the screen goes on changing its list
            imageFolder = event.getImageFolder();
            if (imageFolder != null) {
                // Only the images list is copied into a fresh ImageFolder. Other folder fields
                // keep their defaults, and the ImageItem objects themselves are shared with the
                // screen.
                ImageFolder copy = new ImageFolder();
                copy.images = new ArrayList<>(imageFolder.images);
                imageFolder = copy;
            }

            // 保存图片识别状态信息
            recognizeStatus = event.getRecognizeStatus();

            // A null folder keeps the previous historyInfo and statusMap as they were.
            if (imageFolder != null) {
                historyInfo = RecognizeHistoryDao.getInstance(WebService.this).queryByImages(imageFolder.images);

                // The map is filled aside and published with a single write to the volatile field,
                // so a handler reading it sees either the old map or the finished new one. Keys
                // are full image keys; if two records share a key, the later one in iteration
                // wins, so statuses 1 then 2 leave 2.
                HashMap<String, Integer> newStatusMap = new HashMap<>();
                for (RecognizeHistoryItem item : historyInfo.getItems()) {
                    newStatusMap.put(item.getFull_image_key(), item.getStatus());
                }
                statusMap = newStatusMap;
            }
        }
    }

    /**
     * On Android O and later, each start command calls prepare on the helper and startForeground
     * with its notification under NOTIFICATION_ID. The helper is created once and then reused.
     */
    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationHelper == null) {
                notificationHelper = new NotificationHelper(this);
            }
            notificationHelper.prepare();
            startForeground(NOTIFICATION_ID, notificationHelper.getNotification());
        }
        return super.onStartCommand(intent, flag, startId);
    }

    /**
     * Returns null, so the service can be started but not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //region: 处理网页请求的方法
    ///////////////////////////////////////////////////////////////////////////
    // 处理网页请求的方法
    ///////////////////////////////////////////////////////////////////////////

    private String readIndexHtml() throws IOException {
        BufferedInputStream bis = null;
        String result = null;
        try {
            InputStream in;
            // A page saved under webRootPath overrides the bundled wifi/index.html unless
            // useAssetsOnly is set.
            File file = new File(webRootPath + "index.html");
            if (file.exists() && !useAssetsOnly) {
                in = new FileInputStream(webRootPath + "index.html");
            } else {
                in = getAssets().open("wifi/index.html");
            }
            bis = new BufferedInputStream(in);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int readLen;
            byte[] buf = new byte[10 * 1024];
            // Reads 10 KB blocks until read reports end of stream. The bytes are decoded as UTF-8
            // only after all are collected, so a multi-byte character split across two blocks
            // still decodes correctly.
            while ((readLen = bis.read(buf)) > 0) {
                outputStream.write(buf, 0, readLen);
            }
            result = new String(outputStream.toByteArray(), "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after logging so the root route can answer 500.
            throw e;
        } finally {
            // Closing the buffered wrapper also closes the file or asset stream beneath it. A
            // failure to close is only logged, and the page is still returned.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Uses the same disk-then-assets read as readIndexHtml, for result.html; its failures likewise
     * reach the /result.html route as 500.
     */
    private String readResultHtml() throws IOException {
        BufferedInputStream bis = null;
        String result = null;
        try {

            InputStream in;
            File file = new File(webRootPath + "result.html");
            if (file.exists() && !useAssetsOnly) {
                in = new FileInputStream(webRootPath + "result.html");
            } else {
                in = getAssets().open("wifi/result.html");
            }
            bis = new BufferedInputStream(in);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int readLen;
            byte[] buf = new byte[10 * 1024];
            while ((readLen = bis.read(buf)) > 0) {
                outputStream.write(buf, 0, readLen);
            }
            result = new String(outputStream.toByteArray(), "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Uses the app-specific external folder wifiTransfer when storage is mounted and that folder
     * is available, otherwise wifiTransfer in the cache dir. It then appends today's date as
     * yyyy-MM-dd and creates the folder, so each day's service start gets its own save folder.
     */
    private String createSaveDir() {
        String rootPath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalFilesDir = getExternalFilesDir("wifiTransfer");
            if (externalFilesDir != null) {
                rootPath = externalFilesDir.getAbsolutePath() + File.separator;
            } else {
                rootPath = getCacheDir().getAbsolutePath() + File.separator + "wifiTransfer" + File.separator;
            }
        } else {
            rootPath = getCacheDir().getAbsolutePath() + File.separator + "wifiTransfer" + File.separator;
        }
        // Locale.PRC pins the date symbols, so the folder name does not vary with the device
        // language.
        String fileSaveDirPath = rootPath + new SimpleDateFormat("yyyy-MM-dd", Locale.PRC).format(System.currentTimeMillis()) + File.separator;
        File dir = new File(fileSaveDirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return fileSaveDirPath;
    }

    /**
     * Makes the same root choice as createSaveDir, so the on-disk web pages and the dated upload
     * folders share one wifiTransfer root. The result ends in wifi plus a separator.
     */
    private String buildWebRootPath() {
        String rootPath;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalFilesDir = getExternalFilesDir("wifiTransfer");
            if (externalFilesDir != null) {
                rootPath = externalFilesDir.getAbsolutePath() + File.separator;
            } else {
                rootPath = getCacheDir().getAbsolutePath() + File.separator + "wifiTransfer" + File.separator;
            }
        } else {
            rootPath = getCacheDir().getAbsolutePath() + File.separator + "wifiTransfer" + File.separator;
        }
        return rootPath + "wifi" + File.separator;
    }

    /**
     * Matches suffixes case-sensitively and returns the empty string for anything unknown, such as
     * .html or .PNG; callers then leave the content type unset. Example: a.jpeg matches the .jpeg
     * test and yields MIME_JPEG.
     */
    private String getMimeType(String filePath) {
        if (filePath.endsWith(".css")) {
            return MIME_CSS;
        } else if (filePath.endsWith(".js")) {
            return MIME_JS;
        } else if (filePath.endsWith(".swf")) {
            return MIME_SWF;
        } else if (filePath.endsWith(".png")) {
            return MIME_PNG;
        } else if (filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")) {
            return MIME_JPEG;
        } else if (filePath.endsWith(".woff")) {
            return MIME_WOFF;
        } else if (filePath.endsWith(".ttf")) {
            return MIME_TTF;
        } else if (filePath.endsWith(".svg")) {
            return MIME_SVG;
        } else if (filePath.endsWith(".eot")) {
            return MIME_EOT;
        } else if (filePath.endsWith(".mp3")) {
            return MIME_MP3;
        } else if (filePath.endsWith(".mp4")) {
            return MIME_MP4;
        }
        return "";
    }




    /**
     * Serves a device file whose absolute path follows /image/ in the URL, so
     * /image//sdcard/a%20b.jpg decodes to /sdcard/a b.jpg. Only files in the current image list or
     * under saveDir are streamed; anything else, and any read error, gets 404.
     */
    private void serveImageFile(AsyncHttpServerRequest session, AsyncHttpServerResponse ws) {
        try {
            String fullPath = session.getPath();
            Logger.log(TAG, "fullPath : " + fullPath);
            fullPath = URLDecoder.decode(fullPath, "UTF-8");
            Logger.log(TAG, "fullPath : " + fullPath);
            // A %2520 that reaches URLDecoder comes out as %20, and this step then turns it into a
            // space.
            fullPath = fullPath.replace("%20", " ");
            Logger.log(TAG, "fullPath : " + fullPath);
            String path = fullPath.startsWith("/image/") ? fullPath.substring("/image/".length()) : fullPath;
            Logger.log(TAG, "fullPath : " + path);
            String temp = path;
            // Any text after a ? is cut only to choose the content type; the check indexOf > 0
            // leaves a ? at position 0 in place.
            if (temp.indexOf("?") > 0) {
                temp = temp.substring(0, temp.indexOf("?"));
            }
            if (!TextUtils.isEmpty(getMimeType(temp))) {
                ws.setContentType(getMimeType(temp));
            }
            File file = new File(path);
            if (!file.exists() || !isImagePathAllowed(path)) {
                ws.code(404).end();
            } else {
                FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                BufferedInputStream stream = new BufferedInputStream(fis);
                ws.sendStream(stream, stream.available());
            }
        } catch (IOException e) {
            e.printStackTrace();
            ws.code(404).end();
        }
    }

    /**
     * Accepts a path that exactly equals an item's path, originPath or croppedPath in the current
     * folder copy, with no normalisation, or whose canonical form lies inside saveDir. Both the
     * image route and file deletion rely on this check.
     */
    private boolean isImagePathAllowed(String path) {
        if (imageFolder != null && imageFolder.images != null) {
            for (ImageItem item : imageFolder.images) {
                if (path.equals(item.path) || path.equals(item.originPath) || path.equals(item.croppedPath)) {
                    return true;
                }
            }
        }
        return saveDir != null && isInsideDir(new File(path), saveDir);
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * test. The separator added to the prefix keeps siblings out: with dir /data/w/d, the paths
     * /data/w/d/x.jpg and /data/w/d/../d/x.jpg pass, but /data/w/d2/x.jpg fails. The dir itself
     * counts as inside, and any IOException counts as outside.
     */
    private static boolean isInsideDir(File file, File dir) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
            return filePath.equals(dirPath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Joins, in image order, the modified result text of each image whose history record has
     * status 2, each followed by a blank line. It returns null without a folder and an empty
     * string when nothing matches. The lookup key is originPath, or path when originPath is blank.
     */
    private String buildRecognizeResult() {
        StringBuilder result = new StringBuilder();;
        if (imageFolder == null) {
            return null;
        }
        for (ImageItem item : imageFolder.images) {
            String fullKey = AppUtils.isBlank(item.originPath) ? item.path : item.originPath;
            RecognizeHistoryItem historyItem = findHistoryItem(fullKey);
            if (historyItem != null && historyItem.getStatus() == 2) {
                result.append(historyItem.getModified_result_string());
                result.append("\n\n");
            }
        }
        return result.toString();
    }

    /**
     * Returns the first image whose non-blank originPath or path equals the key, or null. It reads
     * imageFolder directly, so callers must check it first, as /fileResult does.
     */
    private ImageItem findImageItem(String fullImageKey) {
        ImageItem imageItem = null;
        for (ImageItem item : imageFolder.images) {
            if ((!AppUtils.isBlank(item.originPath) && item.originPath.equals(fullImageKey))
                    || (!AppUtils.isBlank(item.path) && item.path.equals(fullImageKey))) {
                imageItem = item;
                break;
            }
        }
        return imageItem;
    }

    /**
     * Scans historyInfo linearly for an exact key match; the first record wins, and each key
     * passed is logged. historyInfo is assigned in the same event step as a non-null imageFolder,
     * and every caller checks imageFolder first.
     */
    private RecognizeHistoryItem findHistoryItem(String fullImageKey) {
        RecognizeHistoryItem historyItem = null;
        for (RecognizeHistoryItem item : historyInfo.getItems()) {
           Logger.log(TAG, "item.getFull_image_key() : " + item.getFull_image_key());
            if (item.getFull_image_key().equals(fullImageKey)) {
                historyItem = item;
                break;
            }
        }
        return historyItem;
    }

    /**
     * Streams the icon from webRootPath or, failing that, from the bundled assets, without reading
     * it into memory. Any IOException, including a missing asset, becomes 404.
     */
    private void serveFaviconFile(AsyncHttpServerRequest session, AsyncHttpServerResponse ws) {
        File file;
        BufferedInputStream bis = null;
        try {
            InputStream in;
            file = new File(webRootPath + "favicon.ico");
            if (file.exists() && !useAssetsOnly) {
                in = new FileInputStream(webRootPath + "favicon.ico");
            } else {
                in = getAssets().open("wifi/favicon.ico");
            }
            bis = new BufferedInputStream(in);
            ws.sendStream(bis, bis.available());
        } catch (IOException e) {
            e.printStackTrace();
            ws.code(404).end();
        }
    }

    /**
     * Maps the URL path, without its leading slash, onto webRootPath, or onto bundled wifi/ assets
     * when no disk copy exists. Only %20 is decoded; other escapes stay literal. Example:
     * /css/app.css becomes css/app.css with MIME_CSS.
     */
    private void serveStaticFile(AsyncHttpServerRequest session, AsyncHttpServerResponse ws) {
        try {
            String fullPath = session.getPath();
            fullPath = fullPath.replace("%20", " ");
            if (fullPath.startsWith("/")) {
                fullPath = fullPath.substring(1);
            }
            // Query text after a ? is dropped before both the type lookup and the file lookup.
            if (fullPath.indexOf("?") > 0) {
                fullPath = fullPath.substring(0, fullPath.indexOf("?"));
            }
            if (!TextUtils.isEmpty(getMimeType(fullPath))) {
                ws.setContentType(getMimeType(fullPath));
            }
            InputStream in;
            File file = new File(webRootPath + fullPath);
            // Containment is checked on the disk path before either source is chosen, so a path
            // that climbs out with .. gets 404 even if it would have been read from assets.
            if (!isInsideDir(file, new File(webRootPath))) {
                ws.code(404).end();
                return;
            }
            if (file.exists() && !useAssetsOnly) {
                in = new FileInputStream(webRootPath + fullPath);
            } else {
                in = getAssets().open("wifi/" + fullPath);
            }
            BufferedInputStream stream = new BufferedInputStream(in);
            ws.sendStream(stream, stream.available());
        } catch (IOException e) {
            e.printStackTrace();
            ws.code(404).end();
        }
    }

    /**
     * Adds every route and then listens on port 51314 through asyncServer. Patterns are regexes,
     * so /images/x.png does not fall into /image/.* (after image comes s, not a slash) and reaches
     * the static handler instead.
     */
    private void registerRoutes() {
        // 注册默认路由
        httpServer.get("/image/.*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                serveImageFile(request, response);
            }
        });
        httpServer.get("/images/.*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                serveStaticFile(request, response);
            }
        });
        httpServer.get("/scripts/.*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                serveStaticFile(request, response);
            }
        });
        httpServer.get("/css/.*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                serveStaticFile(request, response);
            }
        });
        // Only posts RecognizeAllEvent and answers at once with an empty body; the recognition
        // itself runs wherever that event is handled.
        httpServer.post("/recognize/all", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                // 发送开始识别事件
                EventBus.getDefault().post(new RecognizeAllEvent());

                // 发送响应
                response.send("");
            }
        });
        httpServer.get("/", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                try {
                    // The whole page is read into memory for each request, and a read failure
                    // answers 500.
                    response.send(readIndexHtml());
                } catch (IOException e) {
                    e.printStackTrace();
                    response.code(500).end();
                }
            }
        });
        httpServer.get("/result.html", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                try {
                    response.send(readResultHtml());
                } catch (IOException e) {
                    e.printStackTrace();
                    response.code(500).end();
                }
            }
        });
        httpServer.get("/favicon.ico", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                serveFaviconFile(request, response);
            }
        });

        // 获取文件列表
        httpServer.get("/files", new HttpServerRequestCallback() {
            // Each poll posts WifiConnectionEvent(true) and pushes the pending clear message back
            // by three seconds, so the off event comes only after three seconds with no poll;
            // polls every second keep it on.
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                // 开启进度更新
                EventBus.getDefault().post(new WifiConnectionEvent(true));

                // 移除清除进度更新消息
                handler.removeMessages(MSG_CLEAR_FILES_DELAY);

                // 发送清除进度更新消息
                handler.sendEmptyMessageDelayed(MSG_CLEAR_FILES_DELAY, 3 * 1000);

                JSONObject resultJson = new JSONObject();
                JSONArray filesArray = new JSONArray();

                // With no folder or no images, the reply is a bare empty JSON array rather than
                // the object with recognizeStatus and files.
                if (imageFolder != null && imageFolder.images.size() != 0) {
                    try {
                        for (ImageItem item : imageFolder.images) {
                            // The key prefers originPath, the same rule buildRecognizeResult uses.
                            // Images missing from statusMap report status 0, and files that are
                            // gone from disk are skipped.
                            String path = AppUtils.isBlank(item.originPath) ? item.path : item.originPath;
                            int status = 0;
                            if (statusMap.containsKey(path)) {
                                status = statusMap.get(path);
                            }
                            File file = new File(path);
                            if (file.exists() && file.isFile()) {
                                JSONObject fileJson = new JSONObject();
                                fileJson.put("path", path);
                                fileJson.put("name", file.getName());
                                fileJson.put("width", item.width);
                                fileJson.put("height", item.height);
                                fileJson.put("status", status);
                                long size = file.length();
                                DecimalFormat df = new DecimalFormat("0.00");
                                // Sizes strictly above 1 MiB print as MB and sizes above 1 KiB as
                                // KB, with two decimals in binary units: 1536 bytes gives 1.50KB,
                                // 1048576 bytes gives 1024.00KB, and 500 bytes gives 500B. The
                                // decimal separator follows the default locale.
                                if (size > 1024 * 1024) {
                                    fileJson.put("size", df.format(1.0f * size / 1024 / 1024) + "MB");
                                } else if (size > 1024) {
                                    fileJson.put("size", df.format(1.0f * size / 1024) + "KB");
                                } else {
                                    fileJson.put("size", size + "B");
                                }
                                filesArray.put(fileJson);
                            }
                        }

                        resultJson.put("recognizeStatus", recognizeStatus);
                        resultJson.put("files", filesArray);
                    } catch (JSONException e) {
                        // On a JSON error, the partly built object is still sent.
                        e.printStackTrace();
                    }
                    response.send(resultJson.toString());
                } else {
                    response.send(filesArray.toString());
                }
            }
        });
        // Lists only existing images whose history record has status 2, with their result text,
        // plus recognizeResult joining all such texts; with no images the reply is an empty
        // object. The listed path is croppedPath when set, while name and size still come from the
        // original file.
        httpServer.post("/filesResult", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                JSONObject resultJson = new JSONObject();
                JSONArray filesArray = new JSONArray();

                if (imageFolder != null && imageFolder.images.size() != 0) {
                    try {
                        for (ImageItem item : imageFolder.images) {
                            String path = AppUtils.isBlank(item.originPath) ? item.path : item.originPath;
                            int status = 0;
                            if (statusMap.containsKey(path)) {
                                status = statusMap.get(path);
                            }
                            File file = new File(path);
                            if (file.exists() && file.isFile()) {
                                RecognizeHistoryItem historyItem = findHistoryItem(path);
                                if (historyItem != null && historyItem.getStatus() == 2) {
                                    JSONObject fileJson = new JSONObject();
                                    fileJson.put("path", AppUtils.isBlank(item.croppedPath) ? path : item.croppedPath);
                                    fileJson.put("name", file.getName());
                                    fileJson.put("width", item.width);
                                    fileJson.put("height", item.height);
                                    fileJson.put("status", status);
                                    fileJson.put("result", historyItem.getStatus() == 2 ? historyItem.getModified_result_string() : "");
                                    long size = file.length();
                                    DecimalFormat df = new DecimalFormat("0.00");
                                    if (size > 1024 * 1024) {
                                        fileJson.put("size", df.format(1.0f * size / 1024 / 1024) + "MB");
                                    } else if (size > 1024) {
                                        fileJson.put("size", df.format(1.0f * size / 1024) + "KB");
                                    } else {
                                        fileJson.put("size", size + "B");
                                    }
                                    filesArray.put(fileJson);
                                }
                            }
                        }

                        resultJson.put("recognizeStatus", recognizeStatus);
                        resultJson.put("recognizeResult", buildRecognizeResult());
                        resultJson.put("files", filesArray);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    response.send(resultJson.toString());
                } else {
                    response.send(resultJson.toString());
                }
            }
        });

        // Takes a JSON body whose path field is URL-encoded and names one image. The reply is an
        // empty object when there are no images, the file is missing, or its record lacks status
        // 2; otherwise it holds the same fields as one /filesResult entry.
        httpServer.post("/fileResult", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                JSONObjectBody requestBody = (JSONObjectBody) request.getBody();
                JSONObject jsonBody = requestBody.get();
                String path = jsonBody.optString("path");
                Logger.log(TAG, "fileResult path : " + path);
                try {
                    path = URLDecoder.decode(path, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.logException(e);
                }
                Logger.log(TAG, "fileResult path : " + path);
                JSONObject resultJson = new JSONObject();
                if (imageFolder != null && imageFolder.images.size() != 0) {
                    try {
                        int status = 0;
                        if (statusMap.containsKey(path)) {
                            status = statusMap.get(path);
                        }
                        File file = new File(path);
                        if (file.exists() && file.isFile()) {
                            RecognizeHistoryItem historyItem = findHistoryItem(path);
                            if (historyItem == null || historyItem.getStatus() != 2) {
                                response.send(resultJson.toString());
                                return;
                            }
                            ImageItem item = findImageItem(path);
                            resultJson.put("path", item != null && !AppUtils.isBlank(item.croppedPath) ? item.croppedPath : path);
                            resultJson.put("name", file.getName());
                            // A path not in the current image list still gets an answer, with
                            // width and height 1 and the original path.
                            resultJson.put("width", item == null ? 1 : item.width);
                            resultJson.put("height", item == null ? 1 : item.height);
                            resultJson.put("status", status);
                            resultJson.put("result", historyItem.getModified_result_string());
                            long size = file.length();
                            DecimalFormat df = new DecimalFormat("0.00");
                            if (size > 1024 * 1024) {
                                resultJson.put("size", df.format(1.0f * size / 1024 / 1024) + "MB");
                            } else if (size > 1024) {
                                resultJson.put("size", df.format(1.0f * size / 1024) + "KB");
                            } else {
                                resultJson.put("size", size + "B");
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Logger.log(TAG, "jsonObject.toString()2 : " + resultJson.toString());
                    response.send(resultJson.toString());
                } else {
                    response.send(resultJson.toString());
                }
            }
        });

        /**
         * 删除文件
         */
        httpServer.post("/fileDelete", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                JSONObjectBody requestBody = (JSONObjectBody) request.getBody();
                JSONObject jsonBody = requestBody.get();
                if ("delete".equalsIgnoreCase(jsonBody.optString("_method"))) {
                    String path = jsonBody.optString("path");
                    Logger.log(TAG, "fileDelete : " + path);
                    try {
                        path = URLDecoder.decode(path, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    File file = new File(path);
                    if (file.exists() && file.isFile() && isImagePathAllowed(path)) {
                        file.delete();
                        EventBus.getDefault().post(new FileDeleteEvent(path));
                    }
                }
                response.end();
            }
        });

        /**
         * 删除所有文件
         */
        httpServer.post("/fileAllDelete", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                JSONObjectBody requestBody = (JSONObjectBody) request.getBody();
                JSONObject jsonBody = requestBody.get();
                if ("delete".equalsIgnoreCase(jsonBody.optString("_method"))) {
                    // 发送删除所有文件事件
                    EventBus.getDefault().post(new FileAllDeleteEvent());
                }
                response.end();
            }
        });

        // 异步接收上传文件
        httpServer.post("/files", new UploadRouteHandler(WebService.this));

        // 获取上传进度
        httpServer.get("/progress", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                // Reports on the shared writer only when the requested path equals its current
                // fileName; otherwise the reply is an empty JSON object. A body that is not JSON
                // is treated as one with no path.
                Object requestBody = request.getBody();
                JSONObject jsonBody = requestBody instanceof JSONObjectBody ? ((JSONObjectBody) requestBody).get() : new JSONObject();
                JSONObject resultJson = new JSONObject();
                String path = jsonBody.optString("path");
                if (path.equals(uploadWriter.fileName)) {
                    try {
                        resultJson.put("fileName", uploadWriter.fileName);
                        resultJson.put("size", uploadWriter.bytesWritten);
                        // progress is 1 whenever no stream is open, including after reset at
                        // request end, and 0.1 while one is open. size is the byte count since the
                        // last openFile.
                        resultJson.put("progress", uploadWriter.getStream() == null ? 1 : 0.1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                response.send(resultJson);
            }
        });
        // Listening starts only after every route above is in place.
        httpServer.listen(asyncServer, 51314);
    }
    //endregion

    //region: 异步任务
    ///////////////////////////////////////////////////////////////////////////
    // 异步任务
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 处理base64内容的异步任务
     */
     public static class SaveFileTask extends AsyncTask<Void, Void, Boolean> {
        // 上传文件的保存路径
        public String targetPath;
        // base64编码内容
        public String base64Data;
        // 需要避免内存泄露, 用弱引用
        public WeakReference<WebService> serviceRef;

        public SaveFileTask(WebService service, String base64, String target) {
            serviceRef = new WeakReference<>(service);
            base64Data = base64;
            targetPath = target;
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public Boolean doInBackground(Void... voids) {
            // The service is only checked for liveness; the write itself uses targetPath and
            // base64Data alone.
            WebService target = serviceRef.get();
            if (target == null) {
                return false;
            }
            File recievedFile = new File(targetPath);
            Logger.log(TAG, "recievedFile : " + recievedFile);
            BufferedOutputStream outputStream = null;
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(recievedFile));
                // The whole payload is decoded in memory and written in one call.
                outputStream.write(Base64.decode(base64Data, Base64.DEFAULT));
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // Failures return false to onPostExecute, which logs only on success.
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean success) {
            Logger.log(TAG, "onPostExecute");
            // Runs on the main thread after the write. It does nothing when the service has been
            // collected and only logs otherwise.
            WebService target = serviceRef.get();
            if (target == null) {
                return;
            }
            if (success) {
                Logger.log(TAG, "保存完毕 ... ");
            }
        }
    }
    //endregion

    //region: 写入文件
    ///////////////////////////////////////////////////////////////////////////
    // 写入文件
    ///////////////////////////////////////////////////////////////////////////

    public class UploadFileWriter {
        /**
         * Name of the current upload, which /progress compares requested paths against. reset
         * leaves it in place, so progress stays queryable after an upload ends.
         */
        public String fileName;
        public String fileType;
        public File file;
        /**
         * Bytes passed to writeChunk since the last openFile, counted even when no stream was open
         * to write them.
         */
        public long bytesWritten;
        /**
         * Non-null while a file is being written. reset closes it and sets it to null, which
         * /progress reports as complete.
         */
        public BufferedOutputStream outputStream;
        /**
         * Collects the base64 text chunks of one upload until endFile arrives; reset empties it.
         */
        public StringBuilder base64Buffer = new StringBuilder();

        public BufferedOutputStream getStream() {
            return outputStream;
        }

        /**
         * Called by UploadCompleteCallback when each upload request ends, successful or not.
         * Closing the stream flushes buffered bytes to disk; fileName, file and bytesWritten are
         * left as they are.
         */
        void reset() {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            base64Buffer.delete(0, base64Buffer.length());
            outputStream = null;
        }

        /**
         * Starts a new target in saveDir for the next file part. A blank or undefined name becomes
         * <millis>.<type>, with jpg used for a blank type. A blank type, or one longer than four
         * characters, replaces any name with <millis>.jpg. Example: type png keeps scan.png, type
         * jpeg also keeps the name, and type heics gives <millis>.jpg.
         */
        void openFile(String path, String fileType) {
            fileName = path;
            this.fileType = fileType;
            bytesWritten = 0;
            if (AppUtils.isBlank(path) || path.equals("undefined")) {
                fileName = System.currentTimeMillis() + "." + (AppUtils.isBlank(fileType) ? "jpg" : fileType);
            }
            if (AppUtils.isBlank(fileType) || fileType.length() > 4) {
                fileName = System.currentTimeMillis() + ".jpg";
            }
            // Only the last path segment is used, so a/b.jpg or ../../b.jpg is written as b.jpg
            // directly in saveDir.
            file = new File(getSaveDir(WebService.this), new File(fileName).getName());
            Logger.log(TAG, "recievedFile : " + file.getAbsolutePath() + " , fileType : " + fileType);
            try {
                // FileOutputStream truncates an existing file of the same name, and an open
                // failure is only logged.
                outputStream = new BufferedOutputStream(new FileOutputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        /**
         * bytesWritten counts the chunks handed in, not the bytes confirmed on disk.
         */
        public void writeChunk(byte[] data) {
            if (outputStream != null) {
                try {
                    outputStream.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            bytesWritten += data.length;
        }

        /**
         * Buffers text chunks until one equals endFile, then reads the buffer as a data URL. The
         * text before the first ; minus data:image/ gives the extension, and the text after the
         * first comma is decoded into a file named by AppUtils.formatImageFileName of the current
         * time. Example: data:image/png;base64,AAAA gives a .png file holding the decoded bytes.
         */
        void appendBase64Chunk(String base64Chunk) {
            Logger.log(TAG, "fileBase64Write...");
            if (!base64Chunk.equals("endFile")) {
                base64Buffer.append(base64Chunk);
            } else {
                String fileBase64Str = base64Buffer.toString();
                Logger.log(TAG, "fileBase64Str2 : " + fileBase64Str.split(";")[0]);
                String pic_suffix = fileBase64Str.split(";")[0].replace("data:image/", "");
                Logger.log(TAG, "pic_suffix : " + pic_suffix);

                fileName = AppUtils.formatImageFileName(System.currentTimeMillis()) + "." + pic_suffix;
                file = new File(getSaveDir(WebService.this), fileName);
                Logger.log(TAG, "recievedFile : " + file);
                try {
                    // The stream stays open after the write; reset flushes and closes it when the
                    // request ends.
                    outputStream = new BufferedOutputStream(new FileOutputStream(file));
                    // Requires a comma in the buffer; only the text between the first comma and
                    // any second comma is decoded.
                    outputStream.write(Base64.decode(fileBase64Str.split(",")[1], Base64.DEFAULT));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //endregion

    //region: 消息处理
    ///////////////////////////////////////////////////////////////////////////
    // 消息处理
    ///////////////////////////////////////////////////////////////////////////
    public static class ServiceHandler extends Handler {
        /**
         * Held weakly, so queued delayed messages do not keep a destroyed service reachable.
         */
        public final WeakReference<WebService> serviceRef;

        public ServiceHandler(WebService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            WebService service = serviceRef.get();
            // Messages that arrive after the service has been collected are dropped.
            if (service == null) {
                return;
            }
            // MSG_CLEAR_FILES_DELAY is the only message handled; it arrives three seconds after
            // the latest /files poll.
            if (msg.what == MSG_CLEAR_FILES_DELAY) {
                // 发送关闭图片的传输进度
                EventBus.getDefault().post(new WifiConnectionEvent(false));
            }
        }
    }
    //endregion
}
