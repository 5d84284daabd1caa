/*
 * Crops each marked region of one image into its own JPEG, sends the crops to OCR one at a time,
 * and reports request results to the server. A RecognizeStartEvent stores the image path, the
 * corner arrays and the language, then posts MSG_NEXT. The handler starts a RecognizeCropTask,
 * which crops the region at index; its onPostExecute advances index and posts MSG_NEXT again, so
 * regions run strictly in sequence. OCR replies come through ocrCallback, which posts one
 * ImageResultHolder per region. ApiRequest replies return to the same handler and update saved
 * settings or the user's recognize value.
 */
package com.melvivo.baimiao.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.domain.GeneralResult;
import com.melvivo.baimiao.domain.RecognizeDefaultInfo;
import com.melvivo.baimiao.domain.RecognizeInfo;
import com.melvivo.baimiao.domain.UserInfo;
import com.melvivo.baimiao.ocr.OCR;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.pqpo.smartcropperlib.SmartCropper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.ApiRequest;
import unnamed.AppUtils;
import unnamed.ClickUtils;
import org.greenrobot.eventbus.EventBus;
import unnamed.ImageListEvent;
import unnamed.ImageResultHolder;
import unnamed.Logger;
import unnamed.OcrCallback;
import unnamed.PrefsHelper;
import unnamed.RecognizeFinishEvent;
import unnamed.RecognizeStartEvent;
import unnamed.RequestBuilder;

public class RecognizeService extends Service {
    public final static String TAG = RecognizeService.class.getSimpleName();

    public static final int MSG_RESULT = 1001;
    /**
     * Posted once per region, and each delivery starts a fresh RecognizeCropTask for the current
     * index.
     */
    public static final int MSG_NEXT = 1002;

    private MainApplication app;
    private ApiRequest apiRequest;

    /**
     * One array of corner points per region, replaced by each RecognizeStartEvent; points.length
     * is the region count that both the crop loop and ocrCallback compare against.
     */
    private Point[][] points;
    private String imagePath;
    /**
     * Set from the start event and consulted only for landscape images, where false triggers the
     * corner swap in the crop task.
     */
    private boolean keepOrientation;
    /**
     * Image bounds are read at start without decoding pixels, and only the comparison of width
     * greater than height is used.
     */
    private int imageWidth;
    private int imageHeight;
    /**
     * index is the region the next crop task handles, failCount counts crops that produced no
     * file, and resultCount counts OCR replies of either kind; each start event resets all three
     * to zero.
     */
    private int index = 0;
    private int failCount = 0;
    private int resultCount = 0;
    private ImageItem.LANGUAGE language;

    /**
     * Every region yields exactly one ImageResultHolder, with a null result on error, so
     * subscribers can count slots. The finish event fires when the result for the last region
     * arrives and no region failed.
     */
    OcrCallback<GeneralResult> ocrCallback = new OcrCallback<GeneralResult>() {
        @Override
        public void onSuccess(GeneralResult result, ImageItem item, ImageItem image) {
            EventBus.getDefault().post(new ImageResultHolder(result, image));

            resultCount++;
            // Example: with 3 regions and no crop failures, the third reply, success or error,
            // brings resultCount to 3 and posts the finish event. If any crop failed, the crop
            // task posts it instead once index passes the end.
            if (points != null && failCount == 0 && resultCount == points.length) {
                EventBus.getDefault().post(new RecognizeFinishEvent(imagePath));
            }
        }

        @Override
        public void onError(String error, ImageItem item, ImageItem image) {
            EventBus.getDefault().post(new ImageResultHolder(null, image));

            resultCount++;
            if (points != null && failCount == 0 && resultCount == points.length) {
                EventBus.getDefault().post(new RecognizeFinishEvent(imagePath));
            }
        }
    };

    /**
     * The field initializer runs when the service is instantiated on the main thread, so this
     * handler delivers its messages on the main looper.
     */
    private final RecognizeHandler handler = new RecognizeHandler(this);

    /**
     * Holds the service only weakly so queued messages do not keep it alive; messages that arrive
     * after it is gone are dropped.
     */
    private static class RecognizeHandler extends Handler {

        private final WeakReference<RecognizeService> serviceRef;

        private RecognizeHandler(RecognizeService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            RecognizeService service = serviceRef.get();
            if (service != null) {
                switch (msg.what) {
                    // Replies from ApiRequest, which is built with this handler and the code 1;
                    // the method string in the bundle selects the parser, and unknown methods are
                    // ignored.
                    case 1:
                        String method = msg.getData().getString("method", "");
                        String data = msg.getData().getString("data");
                        if (method.equals("api/recognize/recognize")) {
                            service.parseRecognize(data);
                        } else if (method.equals("api/recognize/recognizeInfo")) {
                            service.parseRecognizeInfo(data);
                        }
                        break;
                    // An AsyncTask instance can execute only once, so every region needs a new
                    // task.
                    case MSG_NEXT:
                        new RecognizeCropTask(service).execute();
                        break;
                }
            }
        }
    }

    /**
     * Crops one region per execution. onPreExecute picks the output file on the main thread,
     * doInBackground crops and writes it, and onPostExecute queues OCR and schedules the next
     * region. The result is 1 when a JPEG was written and 0 otherwise.
     */
    private static class RecognizeCropTask extends AsyncTask<Void, Void, Integer> {

        private final WeakReference<RecognizeService> serviceRef;
        private String dirPath;
        private String outputPath;
        private String baseName;
        private Point[] corners;
        private WeakReference<Bitmap> croppedBitmap;
        /**
         * Holds at most one item per task, since onPreExecute clears it and onPostExecute adds
         * one.
         */
        private ArrayList<ImageItem> items = new ArrayList<>();

        private RecognizeCropTask(RecognizeService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            RecognizeService service = serviceRef.get();
            if (service == null) {
                return 0;
            }

            // End of the loop. The finish event is posted here only when some crop failed; with no
            // failures, ocrCallback posts it after the last OCR reply.
            if (service.index >= service.points.length) {
                if (service.failCount > 0) {
                    EventBus.getDefault().post(new RecognizeFinishEvent(service.imagePath));
                }

                return 0;
            }

            corners = service.points[service.index];
            // A region without exactly four corners counts as a failed crop in onPostExecute.
            if (corners.length != 4) {
                return 0;
            }

            if (service.imageWidth > service.imageHeight) {
                // landscape image: swap corners 1 and 3
                if (!service.keepOrientation) {
                    Point temp = corners[1];
                    corners[1] = corners[3];
                    corners[3] = temp;
                }
            }

            // Moves corners 2 and 3 ten pixels down, since y grows downward in bitmap coordinates;
            // for example (40, 300) becomes (40, 310). The new Point objects are stored into the
            // same corner array.
            corners[2] = new Point(corners[2].x, corners[2].y + 10);
            corners[3] = new Point(corners[3].x, corners[3].y + 10);
            // Crops straight from the file on disk, and a null bitmap counts as a failure.
            Bitmap bitmap = SmartCropper.crop(service.imagePath, corners, 0, false);
            croppedBitmap = new WeakReference<>(bitmap);
            if (bitmap == null) {
                return 0;
            }
            OutputStream outputStream = null;
            try {
                File file = new File(outputPath);
                if (!file.exists()) {
                    file.createNewFile();
                }
                outputStream = new FileOutputStream(file);
                // JPEG quality is 100. An existing file at outputPath is overwritten because
                // FileOutputStream truncates it.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                return 1;
            } catch (Exception e) {
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Throwable e) {
                    }
                }
            }
            // Reached when creating or writing the file threw; the exception is dropped and the
            // region counts as failed.
            return 0;
        }

        @Override
        protected void onPreExecute() {
            items.clear();

            // Runs on the main thread before doInBackground, so outputPath is fixed from the index
            // at that moment.
            RecognizeService service = serviceRef.get();
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 判断SD卡是否存在
                // Prefers the app-specific external recognize folder, and falls back to the cache
                // directory when storage is not mounted or the folder is unavailable.
                File dir = MainApplication.getInstance().getExternalFilesDir("recognize");
                if (dir != null) {
                    dirPath = dir.getAbsolutePath() + File.separator;
                } else {
                    dirPath = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
                }
            } else {
                dirPath = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
            }

            baseName = AppUtils.getLastPathSegment(service.imagePath);
            baseName = AppUtils.getFileNameWithoutExtension(baseName);
            // Example: for index 2 the file is dirPath + baseName + "_2.jpg", so each region of
            // one image gets its own file, and a rerun overwrites it.
            outputPath = dirPath + baseName + "_" + service.index + ".jpg";
        }

        @Override
        protected void onPostExecute(Integer value) {
            RecognizeService service = serviceRef.get();
            if (service == null) {
                return;
            }
            // Failure path: a holder with a null result and a null image is posted so subscribers
            // still see a slot for this region, then the loop moves on.
            if (value == 0) {
                if (service.index < service.points.length) {
                    Logger.info(TAG, "发生错误，继续处理。。。");
                    EventBus.getDefault().post(new ImageResultHolder(null, null));
                    service.failCount++;
                    service.index++;
                    service.handler.sendEmptyMessage(MSG_NEXT);
                } else {
                    Logger.info(TAG, "处理完毕。。。");
                }
            } else {
                File file = new File(outputPath);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the dimensions of the written JPEG; no pixels are decoded.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                int width = options.outWidth;
                int height = options.outHeight;

                ImageItem imageItem = new ImageItem();
                imageItem.size = file.length();
                imageItem.width = width;
                imageItem.height = height;
                imageItem.name = AppUtils.getLastPathSegment(outputPath);
                imageItem.path = outputPath;
                imageItem.mimeType = AppUtils.getFileExtension(imageItem.path);
                // addTime is in seconds, not milliseconds.
                imageItem.addTime = System.currentTimeMillis() / 1000;

                // CN_EN is sent to OCR as AUTO; every other language passes through unchanged.
                if (service.language == ImageItem.LANGUAGE.CN_EN) {
                    imageItem.recognizeLanguage = ImageItem.LANGUAGE.AUTO;
                } else {
                    imageItem.recognizeLanguage = service.language;
                }

                //长图标志
                imageItem.isLongImageItem = true;
                // Origin and cropped fields are cleared so the item describes only the region file
                // at path.
                imageItem.originPath = null;
                imageItem.originName = null;
                imageItem.originSize = 0;
                imageItem.originWidth = 0;
                imageItem.originHeight = 0;
                imageItem.croppedPath = null;
                imageItem.croppedName = null;
                imageItem.croppedSize = 0;
                imageItem.croppedWidth = 0;
                imageItem.croppedHeight = 0;
                imageItem.croppedSize = 0;
                items.add(imageItem);

                // The reply reaches ocrCallback, which the start event set as the result listener.
                OCR.getInstance(service).recognizeBatch(items);

                if (service.index < service.points.length) {
                    service.index++;
                    service.handler.sendEmptyMessage(MSG_NEXT);
                } else {
                    String param = "\"userId\":\"" + service.app.getCurrentUserId() + "\", \"recognizeType\":\"normal\"";
                    service.startRequest(service.handler, "api/recognize/recognize", RequestBuilder.build(service, param));
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 准备event bus
        EventBus.getDefault().register(this);

        app = (MainApplication) getApplication();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; after this no @Subscribe method is called on
        // this instance.
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent arg0) {
        // Used only as a started service, so binding yields no interface.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Logger.debug(TAG, "service-onStartCommand()");

        // The recognizeInfo request is sent on every start command, but only once the privacy flag
        // is stored as true.
        if (PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy_aggree", false)) {
            startRequest(handler, "api/recognize/recognizeInfo", RequestBuilder.build(this, ""));
        }

        // Mode 3 stops the service. The intent can be null when the system restarts a sticky
        // service, hence the check.
        if (intent != null && intent.getIntExtra("mode", -1) == 3) {
            stopRecognizeService();
        }

        return START_STICKY;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RecognizeStartEvent event) {
        // Runs on the main thread, and the resets below make each start event begin again at
        // region 0.
        points = event.getPoints();
        imagePath = event.getImagePath();
        language = event.getLanguage();
        keepOrientation = event.isKeepOrientation();
        index = 0;
        failCount = 0;
        resultCount = 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        imageWidth = options.outWidth;
        imageHeight = options.outHeight;

        // The listener is set before the first crop, so replies for region 0 are counted.
        OCR.getInstance(this).setResultListener(ocrCallback);
        handler.sendEmptyMessage(MSG_NEXT);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ImageListEvent event) {
        Logger.info(TAG, "onMessageEvent RecognizeAddEvent... ...");

        //图片识别并全量接收所有返回的数据
        OCR.getInstance(this).setResultListener(ocrCallback);
        // Unlike the crop loop, these images go to OCR as given, in a single call.
        OCR.getInstance(this).recognizeBatch(event.getImages());

        String type = "normal";
        if (event.isBatch()) {
            type = "batch";
        }

        //记录批量识别的次数
        String param = "\"userId\":\"" + app.getCurrentUserId() + "\", \"recognizeType\":\"" + type + "\"," + "\"recognizeCount\":" + event.getImages().size();
        // Example: a batch event with 3 images yields a fragment ending
        // "recognizeType":"batch","recognizeCount":3. The fragment has no surrounding braces when
        // passed to RequestBuilder.build.
        startRequest(handler, "api/recognize/recognize", RequestBuilder.build(this, param));
    }

    private void parseRecognizeInfo(String data) {
        Logger.debug(TAG, "recognizeInfo : " + data);

        // Blank replies are ignored, leaving any saved default as it was.
        if (AppUtils.isBlank(data)) {
            return;
        }

        Gson gson = new Gson();
        RecognizeDefaultInfo recognizeDefaultInfo = gson.fromJson(data, new TypeToken<RecognizeDefaultInfo>() {
        }.getType());
        if (recognizeDefaultInfo != null) {
            // A code of zero or less counts as success, and the raw JSON text is saved rather than
            // the parsed object.
            if (recognizeDefaultInfo.getCode() <= 0) {
                ClickUtils.saveString(this, "data_recognize_info_default", data);
            }
        }
    }

    private void parseRecognize(String data) {
        Logger.debug(TAG, "recognize : " + data);

        if (AppUtils.isBlank(data)) {
            return;
        }

        Gson gson = new Gson();
        RecognizeInfo recognizeInfo = gson.fromJson(data, new TypeToken<RecognizeInfo>() {
        }.getType());

        // Same convention as parseRecognizeInfo: a positive code leaves the user's recognize value
        // unchanged.
        if (recognizeInfo.getCode() > 0) {
            return;
        }

        UserInfo userInfo = app.getUserInfo();
        userInfo.setRecognize(recognizeInfo.getValue());
        app.saveUserInfo(userInfo);
    }

    private void stopRecognizeService() {
        Logger.debug(TAG, "stop() ");

        stopSelf();
    }

    private void startRequest(Handler handler, String method, String param) {
        // Only the latest request is kept in apiRequest, and its reply returns to the given
        // handler under code 1.
        apiRequest = new ApiRequest(handler, method, param, 1);
        apiRequest.execute();
    }
}
