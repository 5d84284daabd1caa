package com.melvivo.baimiao.ocr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.huawei.hms.mlsdk.text.MLText;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.GeneralFormRequest;
import com.melvivo.baimiao.domain.GeneralParams;
import com.melvivo.baimiao.domain.GeneralResult;
import com.melvivo.baimiao.domain.OCRTokenInfo;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.FormResultCallback;
import unnamed.HashUtils;
import unnamed.ImageKeyUtils;
import unnamed.ImageUtils;
import unnamed.Logger;
import unnamed.OcrCallback;
import unnamed.OcrEngineSelector;
import unnamed.OcrFailEvent;
import unnamed.RecognitionApi;
import unnamed.RecognizeHistoryDao;
import unnamed.TextRecognizer;

/**
 * Sends images to the OCR engine each one names (ImageItem.ocrEngine) and reports every result
 * through the result listener, one image at a time in the order given.
 * <p>
 * BAIDU, the default, is the cloud engine: the image goes as base64 form field "image", with the
 * OCR token (api/v2.token/baidu, held by MainApplication) as access_token, to base_url +
 * rest/2.0/ocr/v1/{general|accurate|handwriting|form}; the reply is a GeneralResult. Without a
 * token the request still goes out and the service answers error 110, which the screens handle
 * (refreshOcrToken); a 110/111 reply also posts OcrFailEvent so that the open screen fetches a new
 * token. HW_LOCAL and HW_REMOTE go through TextRecognizer (Huawei ML Kit, on the device or in the
 * cloud) and AppUtils.parseHuaweiMlResult.
 * <p>
 * Each image also gets a history record keyed by ImageKeyUtils.getImageKey: status 1 when it is
 * handed over, then 2 (recognized, with the result and the joined text) or 3 (failed). The
 * screens read their progress from these records. Records are written and listeners called on
 * the main thread.
 */
public class OCR implements RecognitionApi {
    public static final String TAG = OCR.class.getSimpleName();

    /**
     * Longest side and file size the cloud engine accepts; larger images are scaled down first.
     */
    public static final int MAX_SIDE = OcrEngineSelector.MAX_SIDE;
    public static final long MAX_FILE_SIZE = 3L * 1024 * 1024;

    public enum TYPE {TEXT, TABLE, RANDOM_AREA, VERTICAL_TEXT}

    @SuppressLint("StaticFieldLeak")
    private static volatile OCR instance;

    private final Context context;
    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ocr");
            thread.setDaemon(true);
            return thread;
        }
    });
    private OkHttpClient httpClient;

    private TYPE type = TYPE.TEXT;
    private OcrCallback<GeneralResult> resultListener;
    private FormResultCallback formListener;

    // Images handed over and not yet reported. release() sets it back to 0 and raises generation,
    // so work queued before the release is dropped.
    private int pending = 0;
    private int generation = 0;

    private OCR(Context context) {
        this.context = context.getApplicationContext();
    }

    public static OCR getInstance(Context context) {
        if (instance == null) {
            synchronized (OCR.class) {
                if (instance == null) {
                    instance = new OCR(context);
                }
            }
        }
        return instance;
    }

    /**
     * The type used for images whose own recognizeType is not set.
     */
    public void setType(TYPE type) {
        this.type = type;
    }

    /**
     * The language chosen in the settings (data_setting_language), CN_EN when none is chosen.
     */
    public ImageItem.LANGUAGE getRecognizeLanguage() {
        String settingLanguage = ClickUtils.getSettingValue(context, "data_setting_language");
        if (AppUtils.isEmpty(settingLanguage) || "CHN_ENG".equals(settingLanguage)) {
            return ImageItem.LANGUAGE.CN_EN;
        } else if ("ENG".equals(settingLanguage)) {
            return ImageItem.LANGUAGE.EN;
        } else if ("JAP".equals(settingLanguage)) {
            return ImageItem.LANGUAGE.JP;
        } else if ("KOR".equals(settingLanguage)) {
            return ImageItem.LANGUAGE.KO;
        } else if ("FRE".equals(settingLanguage)) {
            return ImageItem.LANGUAGE.FR;
        } else if ("GER".equals(settingLanguage)) {
            return ImageItem.LANGUAGE.GE;
        } else if ("SPA".equals(settingLanguage)) {
            return ImageItem.LANGUAGE.SPA;
        } else if ("RUS".equals(settingLanguage)) {
            return ImageItem.LANGUAGE.RUS;
        } else if ("CHN_ENG_HAND".equals(settingLanguage)) {
            return ImageItem.LANGUAGE.HAND_WRITING;
        }
        return ImageItem.LANGUAGE.AUTO;
    }

    /**
     * True while images handed to recognizeBatch have not all been reported.
     */
    public synchronized boolean isRecognizing() {
        return pending > 0;
    }

    public void setResultListener(OcrCallback<GeneralResult> listener) {
        resultListener = listener;
    }

    public void setFormListener(FormResultCallback listener) {
        formListener = listener;
    }

    /**
     * Recognizes the images one after another; each one is reported through the result listener.
     */
    public void recognizeBatch(List<ImageItem> items) {
        if (items == null) {
            return;
        }
        for (final ImageItem item : new ArrayList<>(items)) {
            if (item == null) {
                continue;
            }
            final int gen;
            synchronized (this) {
                pending++;
                gen = generation;
            }
            saveHistory(item, item, null, 1);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    recognize(item, gen);
                }
            });
        }
    }

    /**
     * Fetches the spreadsheet of a table recognized asynchronously: the first request id in
     * result.result. The answer (result_data is the file's address, percent the progress) goes to
     * the form listener.
     */
    public void recognizeForm(GeneralResult result) {
        if (result == null || result.getResult() == null || result.getResult().size() == 0) {
            deliverFormError(-1, context.getString(R.string.recognize_form_error), generation);
            return;
        }
        final String requestId = result.getResult().get(0).getRequest_id();
        final int gen = generation;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                FormBody.Builder body = new FormBody.Builder();
                String token = getAccessToken();
                if (token != null) {
                    body.add("access_token", token);
                }
                body.add("request_id", requestId == null ? "" : requestId);
                body.add("result_type", "excel");
                String reply = post(context.getString(R.string.base_url) + "rest/2.0/solution/v1/form_ocr/get_request_result", body.build());
                GeneralFormRequest response = null;
                try {
                    response = reply == null ? null : gson.fromJson(reply, GeneralFormRequest.class);
                } catch (RuntimeException e) {
                    Logger.logException(e);
                }
                if (response == null) {
                    deliverFormError(-1, context.getString(R.string.ocr_error_network), gen);
                } else if (response.getError_code() > 0) {
                    if (response.getError_code() == 110 || response.getError_code() == 111) {
                        EventBus.getDefault().post(new OcrFailEvent());
                    }
                    deliverFormError(response.getError_code(), response.getError_msg(), gen);
                } else if (response.getResult() == null) {
                    deliverFormError(-1, context.getString(R.string.recognize_form_error), gen);
                } else {
                    final GeneralFormRequest answer = response;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (gen == generation && formListener != null) {
                                formListener.onSuccess(answer);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Drops the images not yet recognized and the listeners, and frees the on-device analyzer.
     */
    public void release() {
        synchronized (this) {
            generation++;
            pending = 0;
        }
        resultListener = null;
        formListener = null;
        TextRecognizer.getInstance(context).release();
    }

    // ---------------------------------------------------------------- RecognitionApi

    /**
     * Reads the cloud engine's reply; null when it is not a GeneralResult.
     */
    @Override
    public GeneralResult recognize(String facade) {
        if (AppUtils.isBlank(facade)) {
            return null;
        }
        try {
            return gson.fromJson(facade, GeneralResult.class);
        } catch (RuntimeException e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * The cloud engine's address and parameters for one image: tables go to "form", handwriting
     * to "handwriting", vertical text to "accurate", the rest to "general". The image file is the
     * "image" file parameter.
     */
    @Override
    public UrlParams buildRequest(ImageItem image) {
        String method;
        TYPE imageType = typeOf(image);
        if (imageType == TYPE.TABLE) {
            method = "form";
        } else if (image.recognizeLanguage == ImageItem.LANGUAGE.HAND_WRITING) {
            method = "handwriting";
        } else if (imageType == TYPE.VERTICAL_TEXT) {
            method = "accurate";
        } else {
            method = "general";
        }
        GeneralParams params = new GeneralParams();
        if (imageType != TYPE.TABLE) {
            params.setVertexesLocation(true);
            params.setRecognizeGranularity(GeneralParams.GRANULARITY_BIG);
            params.putParam("detect_direction", true);
            params.putParam("language_type", baiduLanguage(image.recognizeLanguage));
        }
        params.getFileParams().put("image", new File(image.path));
        return new UrlParams(context.getString(R.string.base_url) + "rest/2.0/ocr/v1/" + method, params);
    }

    // ---------------------------------------------------------------- recognition

    private void recognize(final ImageItem item, final int gen) {
        if (gen != generation) {
            return;
        }
        ImageItem image = prepareImage(item);
        GeneralResult result = null;
        String error = null;
        if (image == null) {
            image = copyOf(item, sourcePath(item), 1.0f);
            error = context.getString(R.string.ocr_error_image);
        } else if (item.ocrEngine == ImageItem.OCR_ENGINE.HW_LOCAL) {
            SparseArray<MLText.Block> blocks = TextRecognizer.getInstance(context).analyseFile(image.path, huaweiLanguage(item.recognizeLanguage));
            result = AppUtils.parseHuaweiMlResult(blocks);
            if (result == null) {
                error = context.getString(R.string.ocr_error_no_text);
            }
        } else if (item.ocrEngine == ImageItem.OCR_ENGINE.HW_REMOTE) {
            result = analyseRemote(image.path);
            if (result == null) {
                error = context.getString(R.string.ocr_error_no_text);
            }
        } else {
            result = recognizeCloud(image);
            if (result == null) {
                error = context.getString(R.string.ocr_error_network);
            } else if (result.getError_code() == 110 || result.getError_code() == 111) {
                EventBus.getDefault().post(new OcrFailEvent());
            }
        }
        deliver(item, image, result, error, gen);
    }

    private GeneralResult recognizeCloud(ImageItem image) {
        UrlParams urlParams = buildRequest(image);
        FormBody.Builder body = new FormBody.Builder();
        String token = getAccessToken();
        if (token != null) {
            body.add("access_token", token);
        }
        for (Map.Entry<String, String> entry : urlParams.getParams().getStringParams().entrySet()) {
            body.add(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, File> entry : urlParams.getParams().getFileParams().entrySet()) {
            byte[] bytes = ImageKeyUtils.readBytes(entry.getValue().getAbsolutePath(), 0, -1);
            if (bytes == null) {
                return null;
            }
            body.add(entry.getKey(), Base64.encodeToString(bytes, Base64.NO_WRAP));
        }
        Logger.d(TAG, "recognize : " + urlParams.getUrl());
        return recognize(post(urlParams.getUrl(), body.build()));
    }

    /**
     * Huawei's cloud analyzer answers on the main thread; this waits for it (at most two minutes).
     */
    private GeneralResult analyseRemote(String path) {
        final CountDownLatch latch = new CountDownLatch(1);
        final GeneralResult[] result = new GeneralResult[1];
        TextRecognizer recognizer = TextRecognizer.getInstance(context);
        recognizer.setListener(new TextRecognizer.TextCallback() {
            @Override
            public void onTextResult(SparseArray<MLText.Block> blocks) {
                result[0] = AppUtils.parseHuaweiMlResult(blocks);
                latch.countDown();
            }
        });
        recognizer.analyseRemote(path);
        try {
            latch.await(120, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recognizer.setListener(null);
        return result[0];
    }

    /**
     * Writes the history record and calls the result listener on the main thread.
     */
    private void deliver(final ImageItem item, final ImageItem image, final GeneralResult result,
                         final String error, final int gen) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (OCR.this) {
                    if (gen != generation) {
                        return;
                    }
                    if (pending > 0) {
                        pending--;
                    }
                }
                boolean success = result != null && result.getError_code() <= 0;
                saveHistory(item, image, result, success ? 2 : 3);
                if (resultListener == null) {
                    return;
                }
                if (result != null) {
                    resultListener.onSuccess(result, item, image);
                } else {
                    resultListener.onError(error, item, image);
                }
            }
        });
    }

    private void deliverFormError(final int code, final String message, final int gen) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gen == generation && formListener != null) {
                    formListener.onError(code, message);
                }
            }
        });
    }

    /**
     * The record of one image, keyed like RecognizeHistoryDao.queryByImages. Tables are scan type
     * 1, everything else 0.
     */
    private void saveHistory(ImageItem item, ImageItem image, GeneralResult result, int status) {
        String key = ImageKeyUtils.getImageKey(item);
        if (AppUtils.isBlank(key)) {
            return;
        }
        RecognizeHistoryItem historyItem = new RecognizeHistoryItem();
        historyItem.setTask_id(HashUtils.hash(key));
        historyItem.setAsset_identifier(HashUtils.hash(key));
        historyItem.setFull_image_key(key);
        historyItem.setFrom_extension(false);
        historyItem.setLongImageItem(item.isLongImageItem ? 1 : 0);
        historyItem.setCreateTime(System.currentTimeMillis() / 1000);
        historyItem.setStatus(status);
        historyItem.setCategoryId(0);
        historyItem.setScan_type(typeOf(item) == TYPE.TABLE ? 1 : 0);
        historyItem.setJson_image_string(gson.toJson(image));
        if (result != null) {
            historyItem.setJson_result_string(gson.toJson(result));
            if (status == 2) {
                historyItem.setModified_result_string(AppUtils.joinOcrResultText(result, image));
            }
        }
        try {
            RecognizeHistoryDao.getInstance(context).saveItem(historyItem);
        } catch (RuntimeException e) {
            Logger.logException(e);
        }
    }

    // ---------------------------------------------------------------- images

    /**
     * The file recognized for an item: its crop when that file exists, otherwise its path.
     */
    private static String sourcePath(ImageItem item) {
        if (!AppUtils.isEmpty(item.croppedPath) && new File(item.croppedPath).exists()) {
            return item.croppedPath;
        }
        if (!AppUtils.isEmpty(item.path) && new File(item.path).exists()) {
            return item.path;
        }
        return item.originPath;
    }

    /**
     * The copy that is sent: the source file itself when the cloud engine takes it as it is (and
     * always for the Huawei engines), else a scaled-down JPEG in the cache. Null when the source
     * cannot be read.
     */
    private ImageItem prepareImage(ImageItem item) {
        String source = sourcePath(item);
        if (AppUtils.isEmpty(source)) {
            return null;
        }
        File file = new File(source);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, options);
        if (!file.exists() || options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        boolean fits = Math.max(options.outWidth, options.outHeight) <= MAX_SIDE && file.length() <= MAX_FILE_SIZE;
        if (fits || item.ocrEngine != ImageItem.OCR_ENGINE.BAIDU) {
            return copyOf(item, source, 1.0f);
        }
        Bitmap bitmap = OcrEngineSelector.getInstance(context).loadBitmap(source);
        if (bitmap == null) {
            return null;
        }
        int rotation = ImageUtils.getRotationDegree(source);
        int sourceWidth = rotation % 180 == 0 ? options.outWidth : options.outHeight;
        float scale = (float) bitmap.getWidth() / sourceWidth;
        File dir = new File(context.getCacheDir(), "ocr");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File out = new File(dir, AppUtils.getFileNameWithoutExtension(file.getName()) + "_ocr.jpg");
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        } catch (IOException e) {
            Logger.logException(e);
            return null;
        } finally {
            bitmap.recycle();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return copyOf(item, out.getAbsolutePath(), scale);
    }

    /**
     * The item as recognized: path is the file sent, originPath the item's key, resizeScale the
     * sent size over the source size (OCR positions divided by it are source positions).
     */
    private ImageItem copyOf(ImageItem item, String sentPath, float scale) {
        ImageItem image = new ImageItem();
        String key = ImageKeyUtils.getImageKey(item);
        image.path = sentPath;
        if (!AppUtils.isEmpty(sentPath)) {
            File file = new File(sentPath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(sentPath, options);
            image.name = file.getName();
            image.size = file.length();
            image.width = options.outWidth;
            image.height = options.outHeight;
            image.mimeType = AppUtils.getFileExtension(sentPath);
        }
        image.addTime = item.addTime;
        image.originPath = key;
        boolean sameAsPath = key != null && key.equals(item.path);
        image.originName = sameAsPath ? item.name : item.originName;
        image.originSize = sameAsPath ? item.size : item.originSize;
        image.originWidth = sameAsPath ? item.width : item.originWidth;
        image.originHeight = sameAsPath ? item.height : item.originHeight;
        image.croppedName = item.croppedName;
        image.croppedPath = item.croppedPath;
        image.croppedSize = item.croppedSize;
        image.croppedWidth = item.croppedWidth;
        image.croppedHeight = item.croppedHeight;
        image.recognizeLanguage = item.recognizeLanguage;
        image.recognizeType = item.recognizeType;
        image.ocrEngine = item.ocrEngine;
        image.colorFilter = item.colorFilter;
        image.colorFilterBasePath = item.colorFilterBasePath;
        image.detectPoints = item.detectPoints;
        image.isLongImageItem = item.isLongImageItem;
        image.generalResult = item.generalResult;
        image.generalResultRowNum = item.generalResultRowNum;
        image.resizeScale = scale;
        return image;
    }

    private TYPE typeOf(ImageItem item) {
        if (item.recognizeType == null) {
            return type;
        }
        switch (item.recognizeType) {
            case TABLE:
                return TYPE.TABLE;
            case VERTICAL_TEXT:
                return TYPE.VERTICAL_TEXT;
            case RANDOM_AREA:
                return TYPE.RANDOM_AREA;
            default:
                return TYPE.TEXT;
        }
    }

    // ---------------------------------------------------------------- cloud engine

    private String getAccessToken() {
        OCRTokenInfo tokenInfo = MainApplication.getInstance().getOcrToken();
        if (tokenInfo == null || tokenInfo.getValue() == null || AppUtils.isBlank(tokenInfo.getValue().getAccess_token())) {
            return null;
        }
        return tokenInfo.getValue().getAccess_token();
    }

    /**
     * The reply text, or null when no successful reply arrived.
     */
    private String post(String url, FormBody body) {
        if (httpClient == null) {
            httpClient = MainApplication.getInstance().getHttpClient().getOkHttpClient().newBuilder()
                    .readTimeout(120, TimeUnit.SECONDS)
                    .build();
        }
        Request request = new Request.Builder().url(url).post(body).build();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Logger.info(TAG, url + " failed: " + response.code());
                return null;
            }
            return response.body().string();
        } catch (IOException e) {
            Logger.info(TAG, url + " failed: " + e);
            return null;
        }
    }

    /**
     * language_type of the cloud engine; null (its default, Chinese and English) for the others.
     */
    private static String baiduLanguage(ImageItem.LANGUAGE language) {
        if (language == null) {
            return null;
        }
        switch (language) {
            case CN_EN:
                return "CHN_ENG";
            case EN:
                return "ENG";
            case JP:
                return "JAP";
            case KO:
                return "KOR";
            case FR:
                return "FRE";
            case GE:
                return "GER";
            case SPA:
                return "SPA";
            case RUS:
                return "RUS";
            default:
                return null;
        }
    }

    /**
     * Language code of Huawei's on-device analyzer.
     */
    private static String huaweiLanguage(ImageItem.LANGUAGE language) {
        if (language == null) {
            return "zh";
        }
        switch (language) {
            case EN:
                return "en";
            case JP:
                return "ja";
            case KO:
                return "ko";
            case FR:
                return "fr";
            case GE:
                return "de";
            case SPA:
                return "es";
            case RUS:
                return "ru";
            default:
                return "zh";
        }
    }
}
