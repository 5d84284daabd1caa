/*
 * Captures document photos, plain photos or both sides of an ID card and returns them to the
 * caller as CameraImage entries in the result intent. A shot goes from the camera view callbacks
 * through PictureSaveTask, which writes the JPEG, to onPictureReady. That method opens the manual
 * crop panel, keeps the raw photo, or sends the file to DocumentDetector, whose success callback
 * starts CropCornersTask. The crop panel chains RotateImageTask, CropViewTask and DocOptimizeTask.
 * The tasks reach the activity through weak references and share its fields such as photoPath,
 * tmpRotatePath, detectedCorners, cameraImages and pictureProcessing, while talkback mode samples
 * preview frames for text recognition and announces the result.
 */
package cc.prirelia.camera.document;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import cc.prirelia.camera.R;
import cc.prirelia.camera.domain.CameraImage;
import cc.prirelia.camera.imageLoader.Glide4ImageLoader;
import cc.prirelia.camera.widget.AutoLocateHorizontalView;
import cc.prirelia.camera.widget.MyImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.pqpo.smartcropperlib.SmartCropper;
import me.pqpo.smartcropperlib.view.CropImageView;

import androidx.core.app.ActivityCompat;
import unnamed.AngleUtils;
import unnamed.BitmapOrientationUtils;
import androidx.core.content.ContextCompat;
import unnamed.DetectionHints;
import unnamed.MessageDialog;
import unnamed.MotionSensor;
import unnamed.NotchHelper;
import unnamed.ImagePicker;
import unnamed.PointValidator;
import unnamed.ScanConfig;
import unnamed.ScanModeAdapter;
import unnamed.TextRecognizer;
import unnamed.ThreadPool;

/**
 * Listens to MotionSensor, CameraViewDocument and DocumentDetector. Detection is started from
 * ThreadPool worker threads, so the detection handlers below move their view changes onto the UI
 * thread with runOnUiThread.
 */
public class CameraActivityDocument extends FragmentActivity implements
        MotionSensor.Listener,
        CameraViewDocument.Callback,
        DocumentDetector.DetectionListener {

    public boolean autoCrop;
    public static final String KEY_FLASH_MODE = "CameraActivityDocument.mFlashMode";
    public static final String KEY_STAB_MODE = "CameraActivityDocument.mStabMode";
    public static final String KEY_BATCH_MODE = "CameraActivityDocument.mBatchMode";
    public static final String KEY_SHOW_DOCUMENT = "CameraActivityDocument.mShowDocument";
    public static final String KEY_MOTION_THRESHOLD = "CameraActivityDocument.mMotionThreshold";
    public static final int REQUEST_CODE_CAMERA_PERMISSION = 800;
    public static final int REQUEST_CODE_PICK_IMAGES = 103;

    /**
     * Recreated on every onResume. Both the first fullscreen post and the system UI visibility
     * listener post fullscreenRunnable through it.
     */
    public static Handler mainHandler;
    public TextView multiModeText;
    public TextView autoModeText;
    public TextView talkbackModeText;
    public Button colorTypeButton;
    public LinearLayout bottomLayout;
    public FrameLayout loadingView;
    public RelativeLayout headerLayout;
    public RelativeLayout cameraViewLayout;
    public RelativeLayout cropperLayout;
    public RelativeLayout colorViewLayout;

    // crop
    public LinearLayout cropControlLayout;
    public ImageView cropCancelButton;
    public ImageView cropRotateButton;
    public ImageView cropRotateLeftButton;
    public CropImageView cropImageView;
    public ImageView cropEdgeButton;
    public ImageView cropConfirmButton;

    // color filter
    public MyImageView colorFilterImage;

    public ViewGroup container;
    public PopupWindow popupWindow;
    public TextView colorOption1Text;
    public TextView colorOption2Text;
    public TextView colorBlackText;
    public TextView colorGrayText;
    public TextView colorOriginStrongText;
    public TextView colorOriginGrayText;
    public TextView colorOriginText;
    /**
     * One listener is shared by every clickable view here, including the color options inflated
     * into the popup. It first dismisses any open popup, then dispatches by comparing the view
     * with each field. The color codes it passes (1, 6, 2, 3, 4, 5, 0) are the same codes
     * refreshColorFilterText and showColorPopup switch on.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
            if (v == takePhotoButton) {
                // While the ID card example panel is on screen, shutter taps are ignored so no
                // photo is taken behind it; the flash branch below keeps the same rule.
                if (idCardExampleLayout.getVisibility() == View.VISIBLE) {
                    return;
                }
                onCameraShot(v);
            } else if (v == lightButton) {
                if (idCardExampleLayout.getVisibility() == View.VISIBLE) {
                    return;
                }
                onCameraFlash(v);
            } else if (v == closeButton) {
                finishCapture(v);
            } else if (v == thumbnailView) {
                returnResultWithView(v);
            } else if (v == colorTypeButton) {
                // Type 7 is the only popup type that showColorPopup inflates. The width is 160 dp
                // converted to pixels, and the popup's height is derived from the type.
                showColorPopup(v, PointValidator.dpToPx(CameraActivityDocument.this, 160.0F), 7, true);
            } else if (v == colorOption1Text) {
                setColorFilter(1);
            } else if (v == colorOption2Text) {
                setColorFilter(6);
            } else if (v == colorBlackText) {
                setColorFilter(2);
            } else if (v == colorGrayText) {
                setColorFilter(3);
            } else if (v == colorOriginStrongText) {
                setColorFilter(4);
            } else if (v == colorOriginGrayText) {
                setColorFilter(5);
            } else if (v == colorOriginText) {
                setColorFilter(0);
            } else if (v == multiModeText) {
                // Turning multi mode off while photos are already collected goes through a
                // confirmation dialog, because the collected list is discarded when the change is
                // accepted.
                boolean multi = !multiMode;
                confirmMultiModeChange(multi);
            } else if (v == autoModeText) {
                // The document corner overlay follows auto mode, so turning auto mode off also
                // hides the scanning hint.
                autoMode = !autoMode;
                setShowDocument(autoMode);
                refreshAutoModeText();
            } else if (v == talkbackModeText) {
                talkbackMode = !talkbackMode;
                refreshTalkbackMode();
            } else if (v == cropCancelButton) {
                // Leaving the crop panel without saving re-enables the shutter, close and flash
                // buttons that onPictureReady disabled when it opened the panel.
                cropperLayout.setVisibility(View.GONE);
                takePhotoButton.setEnabled(true);
                closeButton.setEnabled(true);
                lightButton.setEnabled(true);
            } else if (v == cropRotateButton) {
                // Each rotate tap starts a new task that adds or subtracts 90 from the shared
                // rotation field, so consecutive taps accumulate into one total angle.
                rotateTask = new RotateImageTask(CameraActivityDocument.this, cropImageView, false);
                rotateTask.execute();
            } else if (v == cropRotateLeftButton) {
                rotateTask = new RotateImageTask(CameraActivityDocument.this, cropImageView, true);
                rotateTask.execute();
            } else if (v == cropEdgeButton) {
                // When the detected corners are on screen, the tap falls back to a crop frame
                // around the whole image. Otherwise detection runs again, and onDetectionSuccess
                // sets cropExpanded back to true and applies the corners.
                if (cropExpanded) {
                    cropExpanded = false;
                    cropImageView.setFullImgCrop();
                    updateCropEdgeIconView();
                } else {
                    startDetection();
                }
            } else if (v == cropConfirmButton) {
                // Saves the current crop. CropViewTask then hands the result to the color filter
                // step or straight to the collected list.
                cropSaveTask = new CropViewTask(CameraActivityDocument.this, cropImageView);
                cropSaveTask.execute();
            } else if (v == idCardExampleButton2 || v == idCardExampleLayout) {
                // Enters ID card capture with the camera: the list is emptied so the next shot
                // counts as the first side.
                idCardMode = true;
                cameraImages.clear();
                idCardExampleLayout.setVisibility(View.GONE);
                idCardLayout.setVisibility(View.VISIBLE);
            } else if (v == idCardExampleButton) {
                // Clearing the list first means the two picked images become the only entries,
                // which refreshThumbnailView needs when it counts to two.
                cameraImages.clear();
                if (imagePicker == null) {
                    imagePicker = ImagePicker.getInstance();
                    imagePicker.setImageLoader(new Glide4ImageLoader());
                    imagePicker.setShowCamera(false);
                    imagePicker.setCrop(true);
                    // setSelectLimit(2) together with setMinSelectLimit(2) asks the picker for
                    // exactly two images; onActivityResult and finishCapture set both limits back
                    // to 0 afterwards.
                    imagePicker.setSelectLimit(2);
                    imagePicker.setMinSelectLimit(2);
                    imagePicker.setMultiMode(false);
                } else {
                    imagePicker.clearSelectedImages();
                    imagePicker.setShowCamera(false);
                    imagePicker.setCrop(true);
                    imagePicker.setSelectLimit(2);
                    imagePicker.setMinSelectLimit(2);
                    imagePicker.setMultiMode(false);
                }

                Intent intent = new Intent(CameraActivityDocument.this, ImageGridActivity.class);
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGES); // 打开图库
            } else if (v == idCardPreButton) {
                // Starts the ID card capture over: the list is emptied and the first-side
                // illustration is restored, so the next shot is counted as the first of two again.
                cameraImages.clear();
                idCardImage.setImageResource(R.drawable.ic_scan_idcard_front);
                idCardPreButton.setVisibility(View.GONE);
            }
        }
    };

    public SharedPreferences preferences;
    public TextView documentScanText;
    public FocusMarkerDocLayout focusMarkerLayout;
    public OrientationEventListener orientationListener;
    public RelativeLayout scanningLayout;
    /**
     * Last rotation the buttons were turned to, compared with AngleUtils.roundOrientation results
     * in rotateButtonsTo. AngleUtils.clampRotation is applied to it before it is used as the old
     * angle.
     */
    public int displayRotation = 360;
    /**
     * Last known sensor angle. The start value -1 equals
     * OrientationEventListener.ORIENTATION_UNKNOWN, so an unknown reading that arrives before any
     * known one is ignored.
     */
    public int lastOrientation = -1;
    public boolean shotInProgress = false;
    /**
     * Photos collected in this session, in capture order. doTakePicture and onPictureTaken cap the
     * list at 50, and the whole list goes back to the caller under KEY_CAMERA_IMAGES.
     */
    public final ArrayList<CameraImage> cameraImages = new ArrayList<>();
    public AutoLocateHorizontalView recyclerView;
    public ScanModeAdapter recyclerAdapter;
    public MotionSensor rotationSensor;
    public boolean showDocument = true;
    public boolean flashVisible;
    public boolean forceSingleShot;
    public static final int[] SCAN_TITLES_DOCUMENT_CAMERA = {R.string.camera_scan_document, R.string.camera_scan_camera};
    public static final int[] SCAN_TITLES_ID_MODE = {R.string.camera_scan_document, R.string.camera_scan_camera, R.string.camera_scan_id};
    public SimpleDraweeView thumbnailView;
    public TextView pictureCountText;
    /**
     * Processing mode passed to SmartCropper.docOptimization. Codes 0 to 6 are the popup choices,
     * onCreate defaults it to 6 when the extra is missing, and ID card detection sets it to 7.
     * CropViewTask skips optimization when it is 0.
     */
    public int colorFilter = 0;
    /**
     * Index of the selected mode in the scan title list: 0 document, 1 plain camera, 2 ID card.
     * Index 2 exists only when the ID card title list is in use.
     */
    public int takePictureType = 1;

    /**
     * Divided by 100 in onMotionChanged, so the default 40 compares the sensor angle against 0.4.
     */
    public int motionThreshold = 40;
    /**
     * Accumulated crop panel rotation in degrees. Each RotateImageTask adds or subtracts 90, and
     * CropViewTask resets it to 0. It can go negative: two left turns give -180.
     */
    public int rotation = 0;
    /**
     * True while the crop view shows detected corners rather than the full image frame. It picks
     * the edge button icon, and it makes RotateImageTask run detection again after a rotation.
     */
    public boolean cropExpanded = false;

    public static final String KEY_COLOR_FILTER = "key_colorFilter";
    public static final String KEY_MULTI_MODE = "key_multiMode";
    public static final String KEY_AUTO_MODE = "key_autoMode";
    public static final String KEY_TAKE_PICTURE_PREVIEW = "is_take_picture_preview_on";
    public static final String KEY_USE_ID_CARD = "is_use_id_card";
    public static final int MODE_VALUE_ONE = 1;
    public static final int MODE_VALUE_ZERO = 0;

    public CropCornersTask cropCornersTask;
    public PictureSaveTask pictureSaveTask;
    public RotateImageTask rotateTask;
    public CropViewTask cropSaveTask;
    public DocOptimizeTask docOptimizeTask;
    public ImagePicker imagePicker;
    /**
     * Images returned by the gallery picker that are still waiting to be processed.
     * processIdCardImages takes them from the front, one per detection round.
     */
    public ArrayList<ImageItem> idCardItems = new ArrayList<>();

    public enum TAKE_PICTURE_MODE {
        SINGLE,
        MULTI
    }

    public static final String KEY_TAKE_PICTURE_TYPE = "takePictureType";

    // 扫描身份证模式
    public static final String KEY_IS_ID_MODE = "isIdMode";
    public static final String KEY_IS_MULTI_MODE = "isMultiMode";
    public static final String KEY_CAMERA_IMAGES = "mCameraImages";
    public static final String KEY_SHOW_DOCUMENT_EXTRA = "mShowDocument";
    public static final String KEY_HAS_DETECTED_CORNERS = "hasDetectedCorners";
    public static final String KEY_TAKE_PICTURE_MODE = "takePictureMode";

    public boolean idCardMode = false;

    /**
     * Overwritten in onCreate from the intent extra. It is null when the extra is absent, and the
     * comparisons with SINGLE then treat it like MULTI.
     */
    public TAKE_PICTURE_MODE takePictureMode = TAKE_PICTURE_MODE.MULTI;

    // talkback 文字识别
    public AccessibilityManager accessibilityManager;
    public static final String TAG = CameraActivityDocument.class.getSimpleName();

    public RelativeLayout idCardLayout;
    public RelativeLayout idCardExampleLayout;
    public TextView idCardExampleButton; // 进入选择图片模式
    public TextView idCardExampleButton2; // 进入相机模式
    public TextView idCardPreButton;// 重置相机
    public MyImageView idCardImage;

    // 相机权限tip
    public TextView cameraPermissionTip;
    public static final String PREFERENCES_NAME = "Preferences name";
    public ImageView takePhotoButton;
    public boolean flashOn;
    public ImageView lightButton;
    public boolean multiMode = false;
    public boolean autoMode = true;
    public boolean talkbackMode = false;
    public static final String FORCE_SINGLE_SHOT_EXTRA = "force-single-shot";
    public static final String PICTURES_LIST_KEY = "pictures-list";
    public ImageView closeButton;
    public RelativeLayout cameraContainer;
    public CameraOverlay cameraOverlay;
    public CameraViewDocument cameraView;
    public static final long TIMEOUT_SHORT_MS = 3000L;
    public static final long TIMEOUT_LONG_MS = 5000L;

    /**
     * Chosen by the intent. It picks the layout, and it decides whether setupLayoutMargins or
     * onCameraOpened adjusts the camera container.
     */
    public boolean takePicturePreview = true;
    /**
     * Makes setupLayoutMargins run only on the first time the window gains focus.
     */
    public boolean initialized = false;
    /**
     * Set while a captured photo is still being saved, cropped or optimized. onDocumentSteady
     * holds automatic shots back while it is true, and each task's completion path clears it.
     */
    public boolean pictureProcessing = false;
    public List<View> rotatableViews;
    public boolean stabMode;
    public boolean shotOnTouch;
    public boolean uiHideScheduled = false;
    /**
     * EXIF rotation of the photo in the crop panel, taken mod 360. A value of 90 or 270 makes the
     * crop scaling code use the file's stored height as its width.
     */
    public int photoRotation = 0;
    public boolean talkbackCapture = false;
    /**
     * Lets only one preview frame be analysed at a time in talkback mode. PictureSaveTask clears
     * it at the end of doInBackground, whether the analysis worked or not.
     */
    public boolean saving = false;

    /**
     * Hides the status and navigation bars. On API 19 and later the immersive flag keeps them
     * hidden until the user swipes. On API 28 and later the window may also extend into a display
     * cutout on the short edges, and the decor view's current flags are OR'ed in.
     */
    public Runnable fullscreenRunnable = new Runnable() {
        @Override
        public void run() {
            int uiOptions;
            if (Build.VERSION.SDK_INT >= 19) {
                uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                if (Build.VERSION.SDK_INT >= 28) {
                    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
                    layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    getWindow().setAttributes(layoutParams);
                    uiOptions = uiOptions | getWindow().getDecorView().getSystemUiVisibility();
                }
            } else {
                uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            }
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }
    };
    public long lastShotTime = 0L;
    /**
     * Each frame buffer goes back to the camera with addCallbackBuffer. Frames that are not
     * analysed are returned here; an analysed frame is returned in PictureSaveTask.onPostExecute.
     * Analysis runs at most once per 1800 ms: a frame at t=0 starts a task, and the next frame is
     * considered only after t=1800. lastShotTime also moves when a previous task is still saving,
     * which restarts the wait.
     */
    public CameraViewDocument.PreviewFrameCallback previewCallback = new CameraViewDocument.PreviewFrameCallback() {
        @Override
        public void onPreviewFrame(Camera camera, byte[] data, int format, Point dataSize) {
            if (cameraView.isTalkbackMode() && System.currentTimeMillis() > lastShotTime + 1800L) {
                lastShotTime = System.currentTimeMillis();
                if (!saving) {
                    talkbackCapture = true;
                    saving = true;
                    // This constructor stores the camera, so PictureSaveTask takes its text
                    // recognition branch instead of writing a JPEG file.
                    PictureSaveTask task = new PictureSaveTask(CameraActivityDocument.this, photoFile, data, camera, format, dataSize);
                    task.execute();
                } else {
                    camera.addCallbackBuffer(data);
                }
            } else {
                camera.addCallbackBuffer(data);
            }
        }
    };
    /**
     * Set when a steady document was seen while motion or processing blocked the shot;
     * onMotionChanged takes the shot once the motion angle drops and clears the flag only if the
     * shot started.
     */
    public boolean pendingShot;
    /**
     * Corners for the crop panel in pixel coordinates of the file detection ran on;
     * applyCropPointsToView scales them down to the displayed bitmap before use.
     */
    public Point[] detectedCorners;
    public File photoFile;
    /**
     * Set by onMotionChanged: true while the motion angle is above the threshold, which
     * isStabilityOk treats as moving.
     */
    public boolean stable;
    /**
     * Tells the caller, through KEY_HAS_DETECTED_CORNERS, whether the live preview last reported
     * usable corners; onDetectionError clears it.
     */
    public boolean detectedCornersFlag = false;
    public String photoPath;
    public Point[] lastDetectedCorners;
    /**
     * JPEG written by RotateImageTask with the accumulated rotation applied. When that file
     * exists, detection and the final crop read it instead of photoPath. CropViewTask deletes it
     * and sets the path back to null.
     */
    public String tmpRotatePath;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch-down while the popup is showing only closes it. Returning false ends the gesture
        // there, so it does not reach the views underneath.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                return false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1004 is the result code this picker flow checks for. The picker limits are reset
        // first so later picker use starts clean.
        if (requestCode == REQUEST_CODE_PICK_IMAGES && resultCode == 1004) {
            imagePicker.clearSelectedImages();
            imagePicker.setSelectLimit(0);
            imagePicker.setMinSelectLimit(0);
            imagePicker.setCrop(false);
            idCardItems = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
            // ID card import needs exactly a front and a back image; any other count is dropped
            // without processing.
            if (idCardItems.size() != 2) {
                return;
            }
            processIdCardImages();
        }
    }

    @Override
    public void onBackPressed() {
        finishCapture(null);
    }

    public void onCameraFlash(View sender) {
        flashOn = !flashOn;
        applyFlashState();
    }

    public void onCameraShot(View sender) {
        doTakePicture(null, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Portrait is fixed before super.onCreate. onResume sets it again in case something
        // changed it.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The preview layout variant is used only when the caller asks for it. The same flag later
        // decides whether setupLayoutMargins moves the camera container down and whether
        // onCameraOpened resizes it to the preview aspect.
        takePicturePreview = intent.getBooleanExtra(KEY_TAKE_PICTURE_PREVIEW, false);
        if (takePicturePreview) {
            setContentView(R.layout.ns_camera_activity_camera_document_cropper_preview);
        } else {
            setContentView(R.layout.ns_camera_activity_camera_document_cropper);
        }
        Fresco.initialize(getApplicationContext());

        // Initialized here so the detector is ready before the first shot. Every detection call
        // site also initializes it again before detecting.
        DocumentDetector.getInstance(this).initialize(getApplication());

        // 初始化拍照模式
        takePictureMode = (TAKE_PICTURE_MODE) intent.getSerializableExtra(KEY_TAKE_PICTURE_MODE);
        Log.i(TAG, "takePictureMode : " + takePictureMode);

        multiMode = intent.getBooleanExtra(KEY_MULTI_MODE, false);
        autoMode = intent.getBooleanExtra(KEY_AUTO_MODE, true);
        Log.i(TAG, "isMultiMode : " + multiMode);
        // KEY_IS_MULTI_MODE, when present, overrides KEY_MULTI_MODE; the earlier value is only its
        // default.
        multiMode = intent.getBooleanExtra(KEY_IS_MULTI_MODE, multiMode);
        colorFilter = intent.getIntExtra(KEY_COLOR_FILTER, 6);

        takePictureType = intent.getIntExtra(KEY_TAKE_PICTURE_TYPE, 1);
        // The current field value, false unless set, is the default when the extra is missing.
        forceSingleShot = intent.getBooleanExtra(FORCE_SINGLE_SHOT_EXTRA, forceSingleShot);

        preferences = getSharedPreferences("FirstDocPreferences", MODE_PRIVATE);

        accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        rotationSensor = new MotionSensor(this);
        rotationSensor.setListener(this);

        recyclerView = findViewById(R.id.recyleview);
        cameraView = findViewById(R.id.camera_view);
        takePhotoButton = findViewById(R.id.take_photo_button);
        cameraOverlay = findViewById(R.id.view_camera_overlay);
        lightButton = findViewById(R.id.light_button);
        closeButton = findViewById(R.id.close_button);

        scanningLayout = findViewById(R.id.scanning_rl);
        documentScanText = findViewById(R.id.document_scan_tv);
        focusMarkerLayout = findViewById(R.id.focusMarkerLayout);
        thumbnailView = findViewById(R.id.iv_picture_thumb);
        pictureCountText = findViewById(R.id.tv_picture_num);

        multiModeText = findViewById(R.id.multi_mode_text);
        autoModeText = findViewById(R.id.auto_mode_text);
        talkbackModeText = findViewById(R.id.talkback_mode_text);
        loadingView = findViewById(R.id.loading_view);
        headerLayout = findViewById(R.id.header_ll);
        colorTypeButton = findViewById(R.id.header_color_type);
        container = findViewById(R.id.container);

        cameraViewLayout = findViewById(R.id.parent_camera_view_rl);
        cropperLayout = findViewById(R.id.parent_cropper_view_rl);
        cropControlLayout = findViewById(R.id.control_crop_rl);
        cropCancelButton = findViewById(R.id.control_crop_cancel);
        cropRotateButton = findViewById(R.id.control_crop_rotate);
        cropRotateLeftButton = findViewById(R.id.control_crop_rotate_left);
        cropEdgeButton = findViewById(R.id.control_crop_edge);
        cropConfirmButton = findViewById(R.id.control_crop_confirm);
        cropImageView = findViewById(R.id.iv_crop);
        colorFilterImage = findViewById(R.id.iv_color_filter);

        colorViewLayout = findViewById(R.id.parent_color_view_rl);
        cameraContainer = findViewById(R.id.camera_view_rl);
        bottomLayout = findViewById(R.id.bottom_ll);

        idCardExampleButton = findViewById(R.id.id_card_example_btn);
        idCardExampleButton2 = findViewById(R.id.id_card_example_btn2);
        idCardPreButton = findViewById(R.id.id_card_pre);
        idCardImage = findViewById(R.id.id_card_iv);
        idCardLayout = findViewById(R.id.id_card_rl);
        idCardExampleLayout = findViewById(R.id.id_card_example_rl);
        cameraPermissionTip = findViewById(R.id.camera_permission_tip_tv);

        boolean isUseIdCard = intent.getBooleanExtra(KEY_USE_ID_CARD, false);
        // The ID card title is appended only when the caller allows ID cards, so positions 0 and 1
        // mean the same mode in both lists.
        recyclerAdapter = new ScanModeAdapter(this, isUseIdCard ? SCAN_TITLES_ID_MODE : SCAN_TITLES_DOCUMENT_CAMERA);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(CameraActivityDocument.this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Fires when the mode strip settles on a title. takePictureType is switched before any
        // check, and the ID card path may still move the strip back if the user cancels.
        recyclerView.setOnSelectedPositionChangedListener(new AutoLocateHorizontalView.OnSelectedPositionChangedListener() {
            @Override
            public void selectedPositionChanged(int position) {
                Log.i(TAG, "selectedPositionChanged : " + position);

                final int oldPosition = takePictureType;

                takePictureType = position;
                // Document mode: the ID card panels and talkback are turned off, the multi-shot
                // row and header come back, and the corner overlay follows auto mode.
                if (position == 0) {
                    idCardExampleLayout.setVisibility(View.GONE);
                    idCardLayout.setVisibility(View.GONE);
                    findViewById(R.id.bottom_multi_rl).setVisibility(View.VISIBLE);
                    autoModeText.setVisibility(View.VISIBLE);
                    headerLayout.setVisibility(View.VISIBLE);

                    setShowDocument(autoMode);

                    talkbackMode = false;
                    talkbackModeText.setVisibility(View.GONE);
                    refreshTalkbackMode();
                } else if (position == 1) {
                    idCardExampleLayout.setVisibility(View.GONE);
                    idCardLayout.setVisibility(View.GONE);
                    findViewById(R.id.bottom_multi_rl).setVisibility(View.VISIBLE);

                    autoModeText.setVisibility(View.GONE);
                    headerLayout.setVisibility(View.GONE);

                    setShowDocument(false);


                    // Talkback text reading is offered only when a spoken-feedback accessibility
                    // service is enabled whose settings activity is the TalkBack preferences
                    // screen; then talkback mode switches on straight away.
                    if (accessibilityManager != null && accessibilityManager.isEnabled()) {
                        talkbackMode = false;
                        talkbackModeText.setVisibility(View.GONE);
                        List<AccessibilityServiceInfo> services = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
                        for (AccessibilityServiceInfo info : services) {
                            String settings = info.getSettingsActivityName();
                            if (!TextUtils.isEmpty(settings) && settings.equals("com.android.talkback.TalkBackPreferencesActivity")) {
                                talkbackMode = true;
                                talkbackModeText.setVisibility(View.VISIBLE);
                                refreshTalkbackMode();
                            }
                        }
                    } else {
                        talkbackMode = false;
                        talkbackModeText.setVisibility(View.GONE);
                    }
                } else {
                    // Any other position is the ID card mode. oldPosition lets a cancelled
                    // confirmation move the strip back.
                    confirmIdCardSwitch(oldPosition);
                }
            }
        });
        // The initial position is set before the adapter, so the strip starts on the mode the
        // caller asked for.
        recyclerView.setInitPos(takePictureType);
        recyclerView.setAdapter(recyclerAdapter);

        idCardExampleButton.setOnClickListener(clickListener);
        idCardExampleButton2.setOnClickListener(clickListener);
        idCardExampleLayout.setOnClickListener(clickListener);
        idCardPreButton.setOnClickListener(clickListener);

        takePhotoButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
        lightButton.setOnClickListener(clickListener);
        loadingView.setOnClickListener(clickListener);
        thumbnailView.setOnClickListener(clickListener);
        colorTypeButton.setOnClickListener(clickListener);
        multiModeText.setOnClickListener(clickListener);
        autoModeText.setOnClickListener(clickListener);
        talkbackModeText.setOnClickListener(clickListener);
        cropCancelButton.setOnClickListener(clickListener);
        cropRotateButton.setOnClickListener(clickListener);
        cropRotateLeftButton.setOnClickListener(clickListener);
        cropEdgeButton.setOnClickListener(clickListener);
        cropConfirmButton.setOnClickListener(clickListener);
        // The camera view reports readiness, shots, focus and document detection back through the
        // Callback methods of this activity.
        cameraView.setCameraOverlay(cameraOverlay);
        cameraView.setCallback(this);
        cameraView.setTakePicturePreOn(takePicturePreview);

        // Only the flash and close buttons turn with the device orientation in rotateButtonsTo.
        rotatableViews = new ArrayList<View>(10);
        rotatableViews.add(lightButton);
        rotatableViews.add(closeButton);

        Resources resources = getResources();
        // These resource booleans replace the field defaults, so the resource files decide the
        // starting flash, stabilization, corner overlay and shot-on-touch settings.
        flashOn = resources.getBoolean(R.bool.camera_flash_mode);
        stabMode = resources.getBoolean(R.bool.camera_stab_mode);
        showDocument = resources.getBoolean(R.bool.camera_show_document);
        shotOnTouch = resources.getBoolean(R.bool.camera_shot_on_touch);

        // A camera error shows a dialog whose only button closes the screen. Any exception while
        // building or showing the dialog is caught and ignored.
        cameraView.setOnCameraErrorListener(new CameraViewDocument.OnCameraErrorListener() {
            @Override
            public void onCameraError(int arg1, int arg2) {
                Log.i("onCameraError", "onCameraError......");
                try {
                    // show close dialog
                    MessageDialog.Builder materialDialogBuilder = new MessageDialog.Builder(CameraActivityDocument.this)
                            .title(R.string.ns_camera_tip)
                            .content(R.string.camera_error_2)
                            .positiveText(R.string.ns_camera_ok)
                            .onPositive(new MessageDialog.ButtonCallback() {
                                @Override
                                public void onClick(MessageDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                    materialDialogBuilder.show();
                } catch (Exception e) {
                }
            }

            @Override
            public void onCameraClosed() {
            }
        });


        // A tap on the focus marker layout is passed through as a focus request at the tapped
        // position.
        focusMarkerLayout.setFocusAreaTapListener(new FocusMarkerDocLayout.FocusAreaTapListener() {
            @Override
            public void onFocusAreaTapped(float x, float y) {
                cameraView.focusAt(x, y);
            }
        });

        // A right swipe moves one mode to the left and a left swipe one mode to the right, within
        // positions 0 to 2; the strip's listener then applies the new mode.
        focusMarkerLayout.setOnSwipeGestureListener(new FocusMarkerDocLayout.SwipeListener() {
            @Override
            public void onSwipeRight() {
                Log.i(TAG, "onRightSwipe");
                if (takePictureType == 1) {
                    recyclerView.moveToPosition(0);
                } else if (takePictureType == 2) {
                    recyclerView.moveToPosition(1);
                }
            }

            @Override
            public void onSwipeLeft() {
                Log.i(TAG, "onLeftSwipe");
                if (takePictureType == 0) {
                    recyclerView.moveToPosition(1);
                } else if (takePictureType == 1) {
                    recyclerView.moveToPosition(2);
                }
            }
        });

        // Single-shot callers never get multi mode, and its toggle is hidden so it cannot be
        // turned back on.
        if (takePictureMode == TAKE_PICTURE_MODE.SINGLE) {
            multiMode = false;
            multiModeText.setVisibility(View.GONE);
        }
        // Brings the toggles, the thumbnail and the color label in line with the values read from
        // the intent.
        refreshMultiModeText();
        refreshAutoModeText();
        refreshThumbnailView();
        refreshColorFilterText();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending crop and save tasks are cancelled so their results are not applied to a
        // destroyed screen. The tasks hold the activity only weakly.
        if (cropCornersTask != null && !cropCornersTask.isCancelled()) {
            cropCornersTask.cancel(true);
        }
        if (pictureSaveTask != null && !pictureSaveTask.isCancelled()) {
            pictureSaveTask.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees the text recognizer while the screen is not visible; it is obtained again through
        // getInstance when next used.
        TextRecognizer.getInstance(this).release();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_CAMERA_PERMISSION) {
            // On a grant the camera is started through post, the same way onWindowFocusChanged
            // does. On a refusal the permission tip stays visible.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                cameraPermissionTip.setVisibility(View.GONE);
                cameraView.post(new Runnable() {
                    @Override
                    public void run() {
                        cameraView.startCamera();
                    }
                });
            } else {
                cameraPermissionTip.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), R.string.camera_permission_required, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        applyWindowFlags(true);

        // A new handler is made on each resume, and the fullscreen state is applied once right
        // away.
        mainHandler = new Handler();
        mainHandler.post(fullscreenRunnable);

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The first system UI change hides the bars again at once. uiHideScheduled is
                // never reset, so every later change waits 2000 ms, which leaves the user time to
                // use the bars.
                if (!uiHideScheduled) {
                    mainHandler.post(fullscreenRunnable);
                    uiHideScheduled = true;
                } else {
                    mainHandler.postDelayed(fullscreenRunnable, 2000L);
                }
            }
        });

        // The detector is shared, so the listener is set again on each resume so that results
        // reach this instance.
        DocumentDetector.getInstance(this).setListener(this);

        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        rotationSensor.start();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i(TAG, "onWindowFocusChanged : " + hasFocus);
        // The camera starts only while the window has focus and stops when it loses it. On API 23
        // and later the CAMERA permission is checked first and requested if missing.
        if (hasFocus) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    cameraView.post(new Runnable() {
                        @Override
                        public void run() {
                            cameraView.startCamera();
                        }
                    });
                } else {
                    cameraPermissionTip.setVisibility(View.VISIBLE);
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA_PERMISSION);
                }
            } else {
                cameraView.post(new Runnable() {
                    @Override
                    public void run() {
                        cameraView.startCamera();
                    }
                });
            }
            rotationSensor.start();
            // By the time the window first gains focus the layout pass has run, so the view
            // heights read in setupLayoutMargins are real sizes.
            if (!initialized) {
                initialized = true;
                setupLayoutMargins();
            }
        } else {
            // Losing focus stops the camera, the motion sensor and the orientation listener.
            // Regaining focus starts the camera and the motion sensor again.
            cameraView.stopCamera();
            rotationSensor.stop();
            if (orientationListener != null && orientationListener.canDetectOrientation()) {
                orientationListener.disable();
            }
        }
    }

    /**
     * Hides the document and multi-shot controls and empties the list. idCardMode then picks
     * between the example panel and the ID card capture panel.
     */
    private void showIdCardPanel() {
        autoModeText.setVisibility(View.GONE);
        headerLayout.setVisibility(View.GONE);
        cameraImages.clear();
        setShowDocument(false);
        findViewById(R.id.bottom_multi_rl).setVisibility(View.GONE);

        if (!idCardMode) {
            idCardExampleLayout.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.id_card_rl).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Runs corner detection on a worker thread for the photo in the crop panel. It prefers the
     * rotated temporary file when it exists, so the corners match what the crop view shows. The
     * result arrives in onDetectionSuccess or onDetectionError.
     */
    private void startDetection() {
        if (loadingView.getVisibility() == View.GONE) {
            loadingView.setVisibility(View.VISIBLE);
        }
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                boolean useTmp = false;
                if (!TextUtils.isEmpty(tmpRotatePath)) {
                    File tmpFile = new File(tmpRotatePath);
                    if (tmpFile.exists()) {
                        useTmp = true;
                    }
                }
                DocumentDetector.getInstance(CameraActivityDocument.this).initialize(getApplication());
                DocumentDetector.getInstance(CameraActivityDocument.this).setListener(CameraActivityDocument.this);
                DocumentDetector.getInstance(CameraActivityDocument.this).detectCornersFromPath(useTmp ? tmpRotatePath : photoPath, ScanConfig.getInstance().isSdkEnabled());
            }
        });
    }

    private boolean isCropAllowed() {
        return !forceSingleShot && autoCrop;
    }


    /**
     * Positions the header below a notch, centers the camera container and the scanning hint, and
     * centers the two ID card panels in the space between the camera view and the bottom bar.
     */
    private void setupLayoutMargins() {
        NotchHelper.NotchInfo notchInfo = NotchHelper.getNotchInfo(this);
        if (notchInfo.hasNotch()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerLayout.getLayoutParams();
            params.topMargin = notchInfo.getNotchHeight();
            headerLayout.setLayoutParams(params);
        }
        if (!takePicturePreview) {
            int screenHeight = PointValidator.getScreenHeight(this);
            // Example: screen 2400 px and container 1600 px give a margin of 800. At density 3,
            // 150 dp is 450 px, so the margin stays 800 and the container's top margin becomes
            // 400.
            int margin = screenHeight - cameraContainer.getHeight();
            if (margin < PointValidator.dpToPx(this, 150.0F))
                margin = screenHeight - cameraContainer.getHeight() - PointValidator.dpToPx(this, 150.0F);

            RelativeLayout.LayoutParams cameraContainerParams = (RelativeLayout.LayoutParams) cameraContainer.getLayoutParams();
            cameraContainerParams.setMargins(0, margin / 2, 0, 0);
            cameraContainer.setLayoutParams(cameraContainerParams);
        }

        // The scanning hint gets a top margin of half the free height, which centers it vertically
        // in the camera area.
        int cameraHeight = cameraContainer.getHeight();
        RelativeLayout.LayoutParams scanParams = (RelativeLayout.LayoutParams) scanningLayout.getLayoutParams();
        scanParams.setMargins(0, (cameraHeight - scanningLayout.getHeight()) / 2, 0, 0);
        scanningLayout.setLayoutParams(scanParams);

        int[] loc1 = new int[2];
        cameraView.getLocationOnScreen(loc1);

        int[] loc2 = new int[2];
        bottomLayout.getLocationOnScreen(loc2);

        // Distance from the top of the camera view to the top of the bottom bar, measured in
        // screen coordinates.
        int cameraHeight1 = loc2[1] - loc1[1];

        RelativeLayout.LayoutParams idCardLp = (RelativeLayout.LayoutParams) idCardLayout.getLayoutParams();
        // Centers a 480 dp panel in that height. At density 3, with cameraHeight1 1800 px and 480
        // dp = 1440 px, the top margin is 180 px.
        idCardLp.setMargins(0, (cameraHeight1 - PointValidator.dpToPx(this, 480.0F)) / 2, 0, 0);
        idCardLayout.setLayoutParams(idCardLp);

        RelativeLayout.LayoutParams idCardEx = (RelativeLayout.LayoutParams) idCardExampleLayout.getLayoutParams();
        idCardEx.setMargins(0, (cameraHeight1 - PointValidator.dpToPx(this, 400.0F)) / 2, 0, 0);
        idCardExampleLayout.setLayoutParams(idCardEx);
    }

    /**
     * A document shot needs the manual crop panel only when auto mode is off. Plain camera and ID
     * card shots never use it.
     */
    private boolean needsCropStep() {
        return takePictureType == 0 && !autoMode;
    }

    /**
     * Takes the first picked image and starts detection on it. After CropCornersTask stores the
     * result, refreshThumbnailView sees the remaining item and calls back here, so two picked
     * images run one after the other.
     */
    private void processIdCardImages() {
        Log.i("processIdCardImages", "idCardImages.size() : " + idCardItems.size());
        if (idCardItems.size() == 0) {
            return;
        }

        loadingView.setVisibility(View.VISIBLE);
        ImageItem imageItem = idCardItems.get(0);
        // The picker's path is used when set, otherwise the original path.
        photoFile = new File(TextUtils.isEmpty(imageItem.path) ? imageItem.originPath : imageItem.path);
        idCardItems.remove(0);

        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                DocumentDetector.getInstance(CameraActivityDocument.this).initialize(getApplication());
                DocumentDetector.getInstance(CameraActivityDocument.this)
                        .detectCornersFromPath(photoFile.getAbsolutePath(), ScanConfig.getInstance().isSdkEnabled());
            }
        });
    }

    /**
     * Rotates the crop panel image by 90 degrees, left or right. It writes the original photo
     * rotated by the accumulated angle to tmpRotatePath, and it rotates the crop view's current
     * bitmap by one step for display.
     */
    public static class RotateImageTask extends AsyncTask<Void, Void, Bitmap> {

        public WeakReference<CameraActivityDocument> activityRef;
        public WeakReference<CropImageView> cropViewRef;
        public WeakReference<Bitmap> bitmapRef;
        public WeakReference<Bitmap> rotatedBitmap;
        public boolean flipRotation;

        public RotateImageTask(CameraActivityDocument activity, CropImageView cropImageView,
                               boolean flipRotation) {
            activityRef = new WeakReference<>(activity);
            cropViewRef = new WeakReference<>(cropImageView);
            this.flipRotation = flipRotation;
        }

        @Override
        public void onPreExecute() {
            activityRef.get().loadingView.setVisibility(View.VISIBLE);

            // The temporary file name is chosen once per crop session. Later rotations reuse the
            // same path, and CropViewTask clears it.
            if (TextUtils.isEmpty(activityRef.get().tmpRotatePath)) {
                String fileDir = "";
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    File dirFile = activityRef.get().getExternalFilesDir("recognize");
                    if (dirFile != null) {
                        fileDir = dirFile.getAbsolutePath() + File.separator;
                    } else {
                        fileDir = activityRef.get().getCacheDir().getAbsolutePath() + File.separator;
                    }
                } else {
                    fileDir = activityRef.get().getCacheDir().getAbsolutePath() + File.separator;
                }
                String tmpFileName = "tmp_" + System.currentTimeMillis();
                activityRef.get().tmpRotatePath = fileDir + tmpFileName + ".jpg";
            }
            Log.i(TAG, "tmpRotateImagePath : " + activityRef.get().tmpRotatePath);
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            CameraActivityDocument activity = activityRef.get();
            if (activity == null) {
                return null;
            }

            // 旋转图片文件
            if (flipRotation) {
                // The angle only accumulates here; the saved file is always built from the
                // untouched photoPath. This way repeated rotations do not compound JPEG losses.
                activity.rotation -= 90;
            } else {
                activity.rotation += 90;
            }

            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(activity.photoPath, boundsOptions);

            Matrix matrix = new Matrix();
            // Java's % keeps the sign, so a total of -90 gives -90, which postRotate accepts as a
            // left turn; 450 gives 90.
            final int rot = activity.rotation % 360;

            matrix.postRotate(rot);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap bitmap;
            try {
                File tmpFile = new File(activity.tmpRotatePath);
                // An older rotated file is deleted before the new one is written in its place.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                FileInputStream input = new FileInputStream(new File(activity.photoPath));
                bitmap = BitmapFactory.decodeStream(input, null, options);
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            } catch (FileNotFoundException e) {
                bitmap = BitmapFactory.decodeFile(activity.photoPath, options);
            }
            bitmapRef = new WeakReference<>(bitmap);

            if (activity.rotation % 360 != 0) {
                // A total that is a multiple of 360 skips the matrix, and the decoded photo is
                // written unrotated.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                bitmapRef = new WeakReference<>(bitmap);
            }
            FileOutputStream output;//保存图片
            try {
                output = new FileOutputStream(activity.tmpRotatePath);
                if (bitmap == null) {
                    output.close();
                    return null;
                }
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                bitmap.recycle();
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

            Matrix matrix2 = new Matrix();
            // The displayed bitmap turns by a single step only, since it already carries the
            // earlier rotations.
            matrix2.postRotate(flipRotation ? -90 : 90);
            Bitmap rotated = Bitmap.createBitmap(cropViewRef.get().getBitmap(), 0, 0, cropViewRef.get().getBitmap().getWidth(), cropViewRef.get().getBitmap().getHeight(), matrix2, true);
            rotatedBitmap = new WeakReference<>(rotated);
            return rotated;
        }

        @Override
        public void onPostExecute(Bitmap aBitmap) {
            final CameraActivityDocument activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (aBitmap == null) {
                activity.loadingView.setVisibility(View.GONE);
            } else {
                cropViewRef.get().setImageBitmap(aBitmap);
                // The full-image frame is set after the view has taken the new bitmap. If corners
                // were shown before, detection runs again on the rotated file, and its completion
                // hides the loading view.
                cropViewRef.get().post(new Runnable() {
                    @Override
                    public void run() {
                        cropViewRef.get().setFullImgCrop();
                        if (activity.cropExpanded) {
                            activity.startDetection();
                        } else {
                            activity.loadingView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Moves the detected corners into the crop view. Corners are in pixels of the file detection
     * read, and the crop view may hold a smaller bitmap, so each coordinate is divided by the
     * width ratio.
     */
    private void applyCropPointsToView() {
        if (cropImageView == null || cropImageView.getBitmap() == null) {
            return;
        }
        boolean useTmp = false;
        if (!TextUtils.isEmpty(tmpRotatePath)) {
            File tmpFile = new File(tmpRotatePath);
            if (tmpFile.exists()) {
                useTmp = true;
            }
        }
        int orgWidth = 0;
        // 获取原图片质量
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(useTmp ? tmpRotatePath : photoPath, options);
        if (useTmp) {
            orgWidth = options.outWidth;
        } else if (photoRotation % 360 / 90 % 2 == 0) {
            orgWidth = options.outWidth;
        } else {
            // 旋转未生效
            orgWidth = options.outHeight;
        }
        // 传入的bitmap可能是旋转后的，获取真实的图片尺寸
        int bitmapWidth = cropImageView.getBitmap().getWidth();
        if (orgWidth > bitmapWidth) {
            // 原图压缩了
            float inSampleSize = orgWidth * 1.0f / bitmapWidth;
            Point p1 = new Point(Math.round(detectedCorners[0].x / inSampleSize), Math.round(detectedCorners[0].y / inSampleSize));
            Point p2 = new Point(Math.round(detectedCorners[1].x / inSampleSize), Math.round(detectedCorners[1].y / inSampleSize));
            Point p3 = new Point(Math.round(detectedCorners[2].x / inSampleSize), Math.round(detectedCorners[2].y / inSampleSize));
            Point p4 = new Point(Math.round(detectedCorners[3].x / inSampleSize), Math.round(detectedCorners[3].y / inSampleSize));
            Point[] tmp = new Point[]{p1, p2, p3, p4};
            cropImageView.setCropPoints(copyPoints(tmp));
        } else {
            // When the bitmap is not smaller than the file, the corners are used at their detected
            // coordinates.
            cropImageView.setCropPoints(getDetectedCornersCopy());
        }
    }

    private Point[] getDetectedCornersCopy() {
        // Requires detectedCorners to hold at least four points.
        return copyPoints(detectedCorners);
    }

    private void refreshAutoModeText() {
        if (autoMode) {
            autoModeText.setContentDescription(getString(R.string.talkback_auto_on));
            autoModeText.setTextColor(getResources().getColor(R.color.colorPrimary_light));
            autoModeText.setBackgroundResource(R.drawable.bg_border_corner_black_60_primary_bg);
        } else {
            autoModeText.setContentDescription(getString(R.string.talkback_auto_off));
            autoModeText.setTextColor(getResources().getColor(R.color.black_gray_92));
            autoModeText.setBackgroundResource(R.drawable.bg_border_corner_black_60);
        }
    }

    private void refreshColorFilterText() {
        switch (colorFilter) {
            case 0:
                colorTypeButton.setText(R.string.recognize_control_color_doc_origin);
                break;
            case 1:
                colorTypeButton.setText(R.string.recognize_control_color_doc_color1);
                break;
            case 2:
                colorTypeButton.setText(R.string.recognize_control_color_doc_black);
                break;
            case 3:
                colorTypeButton.setText(R.string.recognize_control_color_doc_gray);
                break;
            case 4:
                colorTypeButton.setText(R.string.recognize_control_color_doc_origin_strong);
                break;
            case 5:
                colorTypeButton.setText(R.string.recognize_control_color_doc_origin_gray);
                break;
            case 6:
                colorTypeButton.setText(R.string.recognize_control_color_doc_color2);
                break;
            default:
                break;
        }
    }

    /**
     * The flash button stays in layout but invisible on cameras without a flash. It is enabled
     * only when the camera is ready and the close button is enabled, so it stays off while the
     * crop panel has disabled the controls.
     */
    private void refreshFlashButton() {
        lightButton.setVisibility(flashVisible ? View.VISIBLE : View.INVISIBLE);
        if (flashOn) {
            lightButton.setContentDescription(getString(R.string.talkback_light_on));
            lightButton.setImageResource(R.drawable.ns_camera_light_on);
        } else {
            lightButton.setContentDescription(getString(R.string.talkback_light_off));
            lightButton.setImageResource(R.drawable.ns_camera_light_off);
        }
        lightButton.setEnabled(isCameraReady() && closeButton.isEnabled());
    }

    private void applyFlashState() {
        // The mode is read back from the camera view after the request, so flashOn reflects what
        // the camera actually accepted.
        cameraView.setFlashMode(flashOn);
        flashVisible = cameraView.hasFlash();
        flashOn = cameraView.getFlashMode();

        refreshFlashButton();
    }


    private void updateCropEdgeIconView() {
        if (!cropExpanded) {
            cropEdgeButton.setBackgroundResource(R.drawable.ic_recognize_cilibian);
        } else {
            cropEdgeButton.setBackgroundResource(R.drawable.ic_recognize_kuosan);
        }
    }

    private void refreshMultiModeText() {
        if (multiMode) {
            multiModeText.setContentDescription(getString(R.string.talkback_multi_on));
            multiModeText.setTextColor(getResources().getColor(R.color.colorPrimary_light));
            multiModeText.setBackgroundResource(R.drawable.bg_border_corner_black_60_primary_bg);
        } else {
            multiModeText.setContentDescription(getString(R.string.talkback_multi_off));
            multiModeText.setTextColor(getResources().getColor(R.color.black_gray_92));
            multiModeText.setBackgroundResource(R.drawable.bg_border_corner_black_60);
        }
    }

    private void refreshThumbnailView() {
        // In ID card mode, a second image finishes the screen with both images, and a first image
        // switches the illustration to the second side. The thumbnail stays hidden throughout.
        if (takePictureType == 2) {
            if (cameraImages.size() == 2) {
                Intent intent = new Intent();
                intent.putExtra(KEY_IS_ID_MODE, true);
                intent.putExtra(KEY_CAMERA_IMAGES, cameraImages);
                intent.putExtra(KEY_SHOW_DOCUMENT_EXTRA, showDocument);
                intent.putExtra(KEY_HAS_DETECTED_CORNERS, true);

                intent.putExtra(KEY_MULTI_MODE, multiMode);
                intent.putExtra(KEY_AUTO_MODE, autoMode);
                intent.putExtra(KEY_COLOR_FILTER, colorFilter);

                setResult(RESULT_OK, intent);
                finish();
            } else if (cameraImages.size() == 1) {
                idCardImage.setImageResource(R.drawable.ic_scan_idcard_back);
                idCardPreButton.setVisibility(View.VISIBLE);
            }
            thumbnailView.setVisibility(View.INVISIBLE);
            pictureCountText.setVisibility(View.INVISIBLE);


            // Continues a gallery import. Each CropCornersTask completion comes back here, and the
            // next picked image is processed until none remain.
            if (idCardItems.size() > 0) {
                processIdCardImages();
            }
            return;
        }
        // Shows the newest photo, using its processed file when there is one and the original
        // otherwise; the count label shows the list size.
        if (cameraImages.size() > 0) {
            thumbnailView.setContentDescription(String.format(getString(R.string.talkback_photo_num), cameraImages.size()));
            thumbnailView.setVisibility(View.VISIBLE);
            pictureCountText.setVisibility(View.VISIBLE);
            pictureCountText.setText("" + cameraImages.size());
            thumbnailView.setImageURI(
                    Uri.fromFile(
                            new File(TextUtils.isEmpty(cameraImages.get(cameraImages.size() - 1).getProcessedPath())
                                    ? cameraImages.get(cameraImages.size() - 1).getOriginalPath() : cameraImages.get(cameraImages.size() - 1).getProcessedPath())
                    )
            );
        } else {
            thumbnailView.setContentDescription(String.format(getString(R.string.talkback_photo_num), 0));
            pictureCountText.setText("0");
            thumbnailView.setImageResource(R.drawable.ns_camera_bg_border_corner_gray_eb);
            thumbnailView.setVisibility(View.INVISIBLE);
            pictureCountText.setVisibility(View.INVISIBLE);
        }
    }

    private void refreshDocumentCornersView() {
        // The camera view may refuse the overlay, so showDocument is read back before the scanning
        // hint is shown or hidden.
        cameraView.setShowDocumentCorners(showDocument);
        showDocument = cameraView.getShowDocumentCorners();
        if (showDocument) {
            documentScanText.setText(R.string.camera_looking_for_document);
            scanningLayout.setVisibility(View.VISIBLE);
        } else {
            scanningLayout.setVisibility(View.GONE);
        }
    }

    private void updateCaptureButton() {
        // Like the flash button, the shutter depends on the close button, which the crop panel
        // disables.
        takePhotoButton.setEnabled(isCameraReady() && closeButton.isEnabled());
    }

    private void refreshTalkbackMode() {
        if (talkbackMode) {
            talkbackModeText.setContentDescription(getString(R.string.ns_camera_talkback_text_on));
            talkbackModeText.setTextColor(getResources().getColor(R.color.colorPrimary_light));
            talkbackModeText.setBackgroundResource(R.drawable.bg_border_corner_black_60_primary_bg);
        } else {
            talkbackModeText.setContentDescription(getString(R.string.ns_camera_talkback_text_off));
            talkbackModeText.setTextColor(getResources().getColor(R.color.black_gray_92));
            talkbackModeText.setBackgroundResource(R.drawable.bg_border_corner_black_60);
            // Turning talkback off frees the text recognizer. The camera view is told the new
            // state in both cases, and its preview callback checks that state.
            TextRecognizer.getInstance(this).release();
        }
        cameraView.setmTalkbackMode(talkbackMode);
    }

    private void refreshUiState() {
        // Callers include task callbacks and the motion listener, so the refresh is moved onto the
        // UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                applyFlashState();
                refreshDocumentCornersView();
            }
        });
    }

    private void rotateButtonsTo(final int orientation) {
        // Orientation is frozen during a shot, so the buttons do not turn while a picture is being
        // taken.
        if (shotInProgress) return;
        if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
            if (orientation < 0)
                return;
        }
        int newOrientation;
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            newOrientation = this.lastOrientation;
            if (newOrientation == OrientationEventListener.ORIENTATION_UNKNOWN)
                return;
        } else {
            this.lastOrientation = orientation;
            newOrientation = orientation;
        }
        // AngleUtils.roundOrientation turns the raw angle into the rotation that is compared with
        // displayRotation. Nothing moves unless they differ, and the shutter rotation is then
        // updated in the camera view.
        final int newRotation = AngleUtils.roundOrientation(newOrientation, 90, 45);
        if (newRotation != displayRotation) {
            Log.i(TAG, "changeOrientation2 : " + newOrientation + " , " + displayRotation);
            cameraView.setShutterRotation(newOrientation);
            int oldDisplayOrientation = AngleUtils.clampRotation(displayRotation);
            int rotation = newRotation;
            int delta = AngleUtils.normalizeAngle(oldDisplayOrientation - rotation);
            displayRotation = rotation;

            // The angle each view should rest at once the animation ends. The animation itself
            // runs from 0 to delta relative to the view's current rotation.
            final float endRotation = AngleUtils.normalizeAngle(360 - oldDisplayOrientation) + delta;
            final int duration = getResources().getInteger(R.integer.camera_buttons_rotate_duration_ms);

            for (final View view : rotatableViews) {
                // Views that are hidden, or a duration of 0 or less, get the final angle at once
                // without animating.
                if (duration <= 0 || view.getVisibility() != View.VISIBLE) { // rotate views
                    // instantly
                    // if they're
                    // invisible
                    view.setRotation(endRotation);

                    continue;
                }
                final RotateAnimation rotateAnimation = new RotateAnimation(0, delta, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);

                rotateAnimation.setDuration(duration);
                rotateAnimation.setRepeatCount(0);

                rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // If a newer rotation has replaced the animation, this older one does not
                        // set its angle, so the latest turn wins.
                        if (view.getAnimation() == animation) {
                            view.clearAnimation();
                            view.setRotation(endRotation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                view.startAnimation(rotateAnimation); // rotate views using animation
            }
        }
    }

    private void setColorFilter(int colorType) {
        colorFilter = colorType;
        refreshColorFilterText();
    }

    private void showToast(int stringId) {
        Toast.makeText(this, stringId, Toast.LENGTH_SHORT).show();
    }

    private void confirmMultiModeChange(final boolean isMultiMode) {
        Log.i(TAG, "askMultiModeChangedBefore : " + isMultiMode);
        // Only turning multi mode off with photos present asks first. Accepting empties the list;
        // cancelling puts multi mode back on.
        if (cameraImages.size() > 0 && !isMultiMode) {
            MessageDialog.Builder materialDialogBuilder = new MessageDialog.Builder(this)
                    .title(R.string.ns_camera_tip)
                    .content(R.string.ns_camera_multi_mode_to_single)
                    .positiveText(R.string.ns_camera_multi_mode_do)
                    .negativeText(R.string.ns_camera_cancel)
                    .onPositive(new MessageDialog.ButtonCallback() {
                        @Override
                        public void onClick(MessageDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            multiMode = false;
                            refreshMultiModeText();
                            cameraImages.clear();
                            refreshThumbnailView();
                        }
                    })
                    .onNegative(new MessageDialog.ButtonCallback() {
                        @Override
                        public void onClick(MessageDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            multiMode = true;
                            refreshMultiModeText();
                        }
                    });
            materialDialogBuilder.show();
            return;
        }
        // With no photos, or when turning multi mode on, the change applies at once. Turning it
        // off still empties the list and refreshes the thumbnail.
        multiMode = isMultiMode;
        refreshMultiModeText();
        if (!isMultiMode) {
            cameraImages.clear();
        }
        refreshThumbnailView();
    }

    /**
     * Marks the JPEG's flash tag as 1 when flash was on and the tag reads 0, or is missing, which
     * getAttributeInt reports as the default 0. Any IOException is ignored, so the photo is kept
     * either way.
     */
    public static void writeFlashExif(File file, boolean isFlashOn) {
        try {
            if (isFlashOn) {
                ExifInterface exif = new ExifInterface(file.getPath());
                if (exif.getAttributeInt(ExifInterface.TAG_FLASH, 0) == 0) {
                    exif.setAttribute(ExifInterface.TAG_FLASH, "1");
                    exif.saveAttributes();
                }
            }
        } catch (IOException e) {
            // Do nothing
        }
    }

    private void confirmIdCardSwitch(final int oldPosition) {
        // Switching to ID cards discards collected photos, so a confirmation is shown when there
        // are any. Cancelling moves the strip back to oldPosition.
        if (cameraImages.size() > 0) {
            MessageDialog.Builder materialDialogBuilder = new MessageDialog.Builder(this)
                    .title(R.string.ns_camera_tip)
                    .content(R.string.ns_camera_multi_id_card)
                    .positiveText(R.string.ns_camera_multi_mode_do)
                    .negativeText(R.string.ns_camera_cancel)
                    .onPositive(new MessageDialog.ButtonCallback() {
                        @Override
                        public void onClick(MessageDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            showIdCardPanel();
                            talkbackMode = false;
                            talkbackModeText.setVisibility(View.GONE);
                            refreshTalkbackMode();
                        }
                    })
                    .onNegative(new MessageDialog.ButtonCallback() {
                        @Override
                        public void onClick(MessageDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            recyclerView.moveToPosition(oldPosition);
                        }
                    });
            materialDialogBuilder.show();
            return;
        }
        showIdCardPanel();
    }

    private boolean isCameraReady() {
        return cameraView.isReady();
    }

    private boolean canTakePicture() {
        return cameraView.isReady() && isStabilityOk();
    }

    // true unless stabilization is on and the device is moving
    private boolean isStabilityOk() {
        return !stabMode || !stable;
    }

    /**
     * Starts a shot through the camera view. force skips the readiness check; onMotionChanged uses
     * it for a pending automatic shot. It returns whether the camera accepted the shot.
     */
    private boolean doTakePicture(final CameraViewDocument.ShotCallback callback, final boolean force) {
        // 50 is the limit on collected photos; onPictureTaken checks it again when the data
        // arrives.
        if (cameraImages.size() >= 50) {
            showToast(R.string.recognize_more_50_limit);
            return false;
        }

        // While set, rotateButtonsTo ignores orientation changes so the buttons hold still during
        // a shot. It is cleared when the picture data arrives or when the shot cannot be taken.
        shotInProgress = true;

        if (!force && !cameraView.isReady()) {
            documentScanText.setText(R.string.camera_shot_busy);
            shotInProgress = false;
            return false;
        }
        // Talkback frame analysis is paused during the shot. It is restored on failure here, in
        // onPictureTaken, or when PictureSaveTask finishes.
        cameraView.setmTalkbackMode(false);
        talkbackCapture = false;
        boolean result = cameraView.takePicture(false, callback);
        if (result) {
            // The overlay shows the capturing state, with 1000 passed as its second argument.
            // PictureSaveTask.onPostExecute sets it back to false with 0.
            cameraOverlay.setCapturing(true, 1000);
            refreshUiState();
        } else {
            shotInProgress = false;
            cameraView.setmTalkbackMode(talkbackMode);
        }
        return result;
    }

    /**
     * Called with the saved JPEG. Document shots without auto mode open the manual crop panel and
     * start detection for it. Plain camera shots are stored as taken. All others, automatic
     * documents and ID cards, go to corner detection, which continues in onDetectionSuccess or
     * onDetectionError.
     */
    private void onPictureReady(@NonNull final File file) {
        Log.i(TAG, "pictureReady : " + file);
        // 非自动裁剪模式， 手动跳转裁剪页面
        if (needsCropStep()) {
            // These controls are disabled while the crop panel is open and enabled again by its
            // cancel button or by CropViewTask.
            takePhotoButton.setEnabled(false);
            closeButton.setEnabled(false);
            lightButton.setEnabled(false);
            loadingView.setVisibility(View.GONE);
            cropperLayout.setVisibility(View.VISIBLE);

            photoPath = file.getAbsolutePath();

            Animation anim_bottom_in = AnimationUtils.loadAnimation(this, R.anim.anim_bottom_in);
            Animation anim_scale_in = AnimationUtils.loadAnimation(this, R.anim.scale_animation_in);
            Bitmap bitmap = BitmapOrientationUtils.loadBitmap(file.getAbsolutePath(), 0);
            // Recorded so the crop scaling code knows whether the file's width and height are
            // swapped relative to the displayed bitmap.
            photoRotation = BitmapOrientationUtils.readRotation(file.getAbsolutePath()) % 360;
            cropImageView.setImageBitmap(bitmap);
            cropImageView.setFullImgCrop();
            cropImageView.startAnimation(anim_scale_in);
            cropControlLayout.setVisibility(View.VISIBLE);
            cropControlLayout.startAnimation(anim_bottom_in);
            updateCropEdgeIconView();
            startDetection();
        } else {
            // A plain camera shot is stored with only its original path. In multi mode the screen
            // stays open; otherwise it finishes with the single photo.
            if (takePictureType == 1) {
                loadingView.setVisibility(View.GONE);
                CameraImage cameraImage = new CameraImage(file.getAbsolutePath(), "", "", null);
                cameraImages.add(cameraImage);
                if (multiMode) {
                    pictureProcessing = false;
                    refreshThumbnailView();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra(KEY_CAMERA_IMAGES, cameraImages);
                    intent.putExtra(KEY_SHOW_DOCUMENT_EXTRA, showDocument);
                    if (takePictureType != 2) {
                        intent.putExtra(KEY_TAKE_PICTURE_TYPE, takePictureType);
                    }
                    intent.putExtra(KEY_HAS_DETECTED_CORNERS, detectedCornersFlag);
                    intent.putExtra(KEY_MULTI_MODE, multiMode);
                    intent.putExtra(KEY_AUTO_MODE, autoMode);
                    intent.putExtra(KEY_COLOR_FILTER, colorFilter);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } else {
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        DocumentDetector.getInstance(CameraActivityDocument.this).initialize(getApplication());
                        DocumentDetector.getInstance(CameraActivityDocument.this)
                                .detectCornersFromPath(file.getAbsolutePath(), ScanConfig.getInstance().isSdkEnabled());
                    }
                });
            }
        }
    }

    @Override
    public void onCameraReady() {
        Log.i(TAG, "cameraReady() : " + isCameraReady());
        // Focuses at the center once the camera reports ready; 0.5, 0.5 is the same coordinate
        // form that the tap listener passes to focusAt.
        if (isCameraReady()) {
            cameraView.focusAt(0.5F, 0.5F);
        }
    }

    @Override
    public void onPreviewStarted(CameraViewDocument camera, boolean previewStarted) {
        // The preview callback is installed each time preview starts, so talkback analysis resumes
        // after the camera restarts.
        refreshFlashButton();
        updateCaptureButton();
        cameraView.setmCameraTalkBackPreview(previewCallback);
    }

    @Override
    public void onPictureTaken(CameraViewDocument camera, byte[] pictureData) {

        if (cameraImages.size() >= 50) {
            showToast(R.string.recognize_more_50_limit);
            return;
        }

        setShowDocument(false);

        // Data from a camera other than this screen's camera view is ignored; shotInProgress is
        // left as it is in that case.
        if (camera != cameraView) {
            documentScanText.setText(R.string.camera_shot_busy);
            cameraView.setmTalkbackMode(talkbackMode);
            return;
        }

        if (pictureData == null) {
            shotInProgress = false;
            documentScanText.setText(R.string.camera_shot_busy);
            cameraView.setmTalkbackMode(talkbackMode);
            return;
        }

        shotInProgress = false;
        loadingView.setVisibility(View.VISIBLE);

        photoFile = new File(BitmapOrientationUtils.createImagePath(this, "camera"));
        Log.i(TAG, "onPictureReady..." + photoFile.getAbsolutePath());

        pictureProcessing = true;
        talkbackCapture = false;
        // This constructor leaves cameraRef null, which makes PictureSaveTask write a JPEG file
        // rather than run text recognition.
        pictureSaveTask = new PictureSaveTask(this, photoFile, pictureData);
        pictureSaveTask.execute();
    }

    private void returnResultWithView(View view) {
        // Finishes with the photos collected so far when the thumbnail is tapped. The type extra
        // is left out for ID card mode.
        Intent intent = new Intent();
        intent.putExtra(KEY_CAMERA_IMAGES, cameraImages);
        intent.putExtra(KEY_SHOW_DOCUMENT_EXTRA, showDocument);
        intent.putExtra(KEY_HAS_DETECTED_CORNERS, true);
        if (takePictureType != 2) {
            intent.putExtra(KEY_TAKE_PICTURE_TYPE, takePictureType);
        }
        intent.putExtra(KEY_MULTI_MODE, multiMode);
        intent.putExtra(KEY_AUTO_MODE, autoMode);
        intent.putExtra(KEY_COLOR_FILTER, colorFilter);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns a new four-element array holding the same four Point objects, so changes to a
     * point's fields show in both arrays. It needs at least four input points.
     */
    private Point[] copyPoints(Point[] points) {
        Point p1 = new Point(0, 0);
        Point p2 = new Point(0, 0);
        Point p3 = new Point(0, 0);
        Point p4 = new Point(0, 0);
        p1 = points[0];
        p2 = points[1];
        p3 = points[2];
        p4 = points[3];
        return new Point[]{p1, p2, p3, p4};
    }

    @Override
    public void onFocusResult(CameraViewDocument camera, int tapStatus) {
        // Focus statuses 1, 2 and 3 show the focus-failed hint; any other status changes only the
        // flash and overlay state.
        if (tapStatus == 1 || tapStatus == 2 || tapStatus == 3) {
            documentScanText.setText(R.string.camera_shot_focus_failed);
        }
        refreshUiState();
    }

    @Override
    public void onDocumentSteady(CameraViewDocument camera, Point[] corners) {
        lastDetectedCorners = corners;
        if (!isStabilityOk() || pictureProcessing) {
            pendingShot = true;
        } else {
            doTakePicture(null, false);
        }
    }

    @Override
    public void onDocumentDetected(CameraViewDocument camera, PointF[] corners, int status, float x, float y) {
        // Status 0 marks corners as found without changing the hint text. Statuses 1 and 2 show
        // the search hints and mark no corners. Any other status marks corners as found and shows
        // the hint DetectionHints builds from the status and the position x, y.
        if (status == 0) {
            detectedCornersFlag = true;
        } else {
            String message;
            if (status == 1) {
                message = getString(R.string.camera_looking_for_document);
                detectedCornersFlag = false;
            } else if (status == 2) {
                message = getString(R.string.camera_looking_for_document_small);
                detectedCornersFlag = false;
            } else {
                detectedCornersFlag = true;
                message = DetectionHints.getMessage(getApplicationContext(), status, x, y);
            }
            if (scanningLayout.getVisibility() != View.VISIBLE) {
                scanningLayout.setVisibility(View.VISIBLE);
            }
            documentScanText.setText(message);
        }
    }

    /**
     * Applies the chosen color mode to a cropped image and stores the new file as the image's
     * processed path. The CameraImage is the same object CropViewTask made, so it is updated in
     * place before being added to the list.
     */
    public static class DocOptimizeTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<CameraActivityDocument> activityRef;
        public WeakReference<CameraImage> imageRef;
        public WeakReference<Bitmap> optimizedBitmap;
        public int optimizeMode;
        public String outputPath;

        public DocOptimizeTask(CameraActivityDocument activity, CameraImage cameraImage, int colorFilter) {
            activityRef = new WeakReference<>(activity);
            imageRef = new WeakReference<>(cameraImage);
            optimizeMode = colorFilter;
        }

        @Override
        public Boolean doInBackground(Void... params) {
            CameraActivityDocument activity = activityRef.get();
            if (activity == null) {
                return false;
            }
            outputPath = BitmapOrientationUtils.createImagePath(activity, "camera");
            // optimizeMode is the colorFilter value at the moment the task was created.
            Bitmap bitmap = SmartCropper.docOptimization(imageRef.get().getProcessedPath(), optimizeMode, false, 0);
            optimizedBitmap = new WeakReference<>(bitmap);
            if (bitmap == null) {
                return false;
            }
            FileOutputStream output;//保存图片
            try {
                output = new FileOutputStream(outputPath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                bitmap.recycle();
                output.close();
                // The processed path changes only after the new file has been written and closed.
                imageRef.get().setProcessedPath(outputPath);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onPreExecute() {
            final CameraActivityDocument activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.loadingView.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onPostExecute(Boolean flag) {
            Log.i(TAG, "onPostExecute");

            // Success adds the image, which may finish the screen. Failure only shows a toast and
            // drops the image. Either way processing ends and the overlay follows auto mode again.
            CameraActivityDocument activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.loadingView.setVisibility(View.GONE);
            if (flag) {
                Log.i(TAG, "转换完毕 : " + outputPath);
                CameraImage cameraImage = imageRef.get();
                activity.addCapturedImage(cameraImage);
            } else {
                activity.showToast(R.string.detect_color_fail);
            }
            activity.pictureProcessing = false;
            activity.setShowDocument(activity.autoMode);
        }
    }

    /**
     * Saves the manual crop. It maps the crop view's corners back to full-resolution file
     * coordinates when the view shows a scaled-down bitmap, writes the cropped JPEG, and stores
     * the corners. onPostExecute then opens the color filter step.
     */
    public static class CropViewTask extends AsyncTask<Void, Void, Boolean> {

        public WeakReference<CameraActivityDocument> activityRef;
        public WeakReference<CropImageView> cropViewRef;
        public WeakReference<Bitmap> cropBitmap;
        public CameraImage cameraImage;

        public CropViewTask(CameraActivityDocument activity, CropImageView cropImageView) {
            activityRef = new WeakReference<>(activity);
            cropViewRef = new WeakReference<>(cropImageView);
        }

        @Override
        public void onPreExecute() {
            activityRef.get().loadingView.setVisibility(View.VISIBLE);
            activityRef.get().cropCancelButton.setEnabled(false);
            activityRef.get().cropConfirmButton.setEnabled(false);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            CameraActivityDocument activity = activityRef.get();
            if (activity == null) {
                return false;
            }

            String cropFilePath;
            String fileDir = "";
            // The crop file goes to the app's external "recognize" folder when storage is mounted
            // and that folder is available, and to the cache folder otherwise, the same way
            // RotateImageTask chooses.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File dirFile = activityRef.get().getExternalFilesDir("recognize");
                if (dirFile != null) {
                    fileDir = dirFile.getAbsolutePath() + File.separator;
                } else {
                    fileDir = activityRef.get().getCacheDir().getAbsolutePath() + File.separator;
                }
            } else {
                fileDir = activityRef.get().getCacheDir().getAbsolutePath() + File.separator;
            }
            String cropFileName = "cam_" + System.currentTimeMillis();
            cropFilePath = fileDir + cropFileName + ".jpg";

            boolean useTmp = false;
            if (!TextUtils.isEmpty(activity.tmpRotatePath)) {
                File tmpFile = new File(activity.tmpRotatePath);
                if (tmpFile.exists()) {
                    useTmp = true;
                }
            }
            // Same width choice as applyCropPointsToView: the rotated temporary file's width, or
            // the original's width or height depending on its EXIF rotation.
            int orgWidth = 0;
            // 获取原图片质量
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(useTmp ? activity.tmpRotatePath : activity.photoPath, options);
            if (useTmp) {
                orgWidth = options.outWidth;
            } else if (activity.photoRotation % 360 / 90 % 2 == 0) {
                orgWidth = options.outWidth;
            } else {
                // 旋转未生效
                orgWidth = options.outHeight;
            }


            if (useTmp) {

            } else if (activity.photoRotation % 360 / 90 % 2 == 0) {

            } else {
                // 旋转未生效
            }

            int bitmapWidth = cropViewRef.get().getBitmap().getWidth();
            Bitmap bitmap;
            if (orgWidth > bitmapWidth) {
                // 原图压缩了
                float inSampleSize = orgWidth * 1.0f / bitmapWidth;
                Point[] points = cropViewRef.get().getCropPoints();
                Log.i(TAG, "inSampleSize : " + inSampleSize);
                Point p1 = new Point(Math.round(points[0].x * inSampleSize), Math.round(points[0].y * inSampleSize));
                Point p2 = new Point(Math.round(points[1].x * inSampleSize), Math.round(points[1].y * inSampleSize));
                Point p3 = new Point(Math.round(points[2].x * inSampleSize), Math.round(points[2].y * inSampleSize));
                Point p4 = new Point(Math.round(points[3].x * inSampleSize), Math.round(points[3].y * inSampleSize));
                Point[] tmp = new Point[]{p1, p2, p3, p4};
                bitmap = SmartCropper.crop(
                        (useTmp ? activity.tmpRotatePath : activity.photoPath),
                        tmp, 0, true, 0, 3000);
                // The stored corners are in file coordinates, the same space detection uses, so
                // applyCropPointsToView can scale them again later.
                activity.storeDetectedCorners(tmp);
            } else {
                // 原图未压缩
                bitmap = cropViewRef.get().crop(0, true, 3000);
                activity.storeDetectedCorners(cropViewRef.get().getCropPoints());
            }
            cropBitmap = new WeakReference<>(bitmap);
            if (bitmap == null) {
                return false;
            }
            FileOutputStream output;//保存图片
            try {
                output = new FileOutputStream(cropFilePath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                bitmap.recycle();
                output.close();
                // The cropped file is given for both of the path arguments; DocOptimizeTask later
                // replaces the processed path when a color mode is applied.
                cameraImage = new CameraImage(activity.photoPath, cropFilePath, cropFilePath, activity.detectedCorners);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean flag) {
            CameraActivityDocument activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // The angle is reset whether or not the crop worked, so the next crop session starts
            // from 0.
            activity.rotation = 0;
            if (flag) {
                activity.cropCancelButton.setEnabled(true);
                activity.cropConfirmButton.setEnabled(true);
                activity.showColorFilterView(cameraImage);
                if (!TextUtils.isEmpty(activity.tmpRotatePath)) {
                    File file = new File(activity.tmpRotatePath);
                    if (file.exists()) {
                        file.delete();
                    }
                    activity.tmpRotatePath = null;
                }
                // Color code 0 means no optimization, so the image is added at once; any other
                // code runs DocOptimizeTask first.
                if (activity.colorFilter == 0) {
                    activity.loadingView.setVisibility(View.GONE);
                    activity.addCapturedImage(cameraImage);
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.loadingView.setVisibility(View.VISIBLE);
                            activity.docOptimizeTask = new DocOptimizeTask(activity, cameraImage, activity.colorFilter);
                            activity.docOptimizeTask.execute();
                        }
                    });
                }
            } else {
                // On failure the crop panel closes and the camera controls come back, and no image
                // is added.
                activity.loadingView.setVisibility(View.GONE);
                activity.cropCancelButton.setEnabled(true);
                activity.cropConfirmButton.setEnabled(true);
                activity.cropperLayout.setVisibility(View.GONE);
                activity.takePhotoButton.setEnabled(true);
                activity.closeButton.setEnabled(true);
                activity.lightButton.setEnabled(true);

                activity.pictureProcessing = false;
                activity.setShowDocument(activity.autoMode);
                activity.showToast(R.string.crop_image_fail);
            }
        }
    }

    /**
     * Adds a finished image. Single-shot callers, and single mode outside ID card type, finish the
     * screen at once with the whole list. Otherwise the color preview is hidden and the thumbnail
     * is updated, which in ID card mode may finish the screen once two images are collected.
     */
    private void addCapturedImage(CameraImage cameraImage) {
        if (takePictureMode == TAKE_PICTURE_MODE.SINGLE || (!multiMode && takePictureType != 2)) {
            cameraImages.add(cameraImage);
            Intent intent = new Intent();
            intent.putExtra(KEY_CAMERA_IMAGES, cameraImages);
            intent.putExtra(KEY_SHOW_DOCUMENT_EXTRA, showDocument);
            intent.putExtra(KEY_TAKE_PICTURE_TYPE, takePictureType);
            intent.putExtra(KEY_HAS_DETECTED_CORNERS, true);
            intent.putExtra(KEY_MULTI_MODE, multiMode);
            intent.putExtra(KEY_AUTO_MODE, autoMode);
            intent.putExtra(KEY_COLOR_FILTER, colorFilter);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            colorViewLayout.setVisibility(View.GONE);
            cameraImages.add(cameraImage);
            refreshThumbnailView();
        }
    }

    /**
     * Runs in one of two modes, chosen by the constructor. With a camera it converts a preview
     * frame to a bitmap, reads text from it and announces the text. Without one it decodes the
     * shot's JPEG bytes, writes them to outputFile with an EXIF orientation, and then passes the
     * file to onPictureReady.
     */
    public static class PictureSaveTask extends AsyncTask<Void, Void, Boolean> {

        public byte[] frameData;
        public File outputFile;

        public WeakReference<CameraActivityDocument> activityRef;
        public WeakReference<Camera> cameraRef;
        public int frameFormat;
        public Point frameSize;
        public RenderScript renderScript;
        public ScriptIntrinsicYuvToRGB yuvConverter;

        public PictureSaveTask(CameraActivityDocument activity, File outputFile, byte[] frameData) {
            activityRef = new WeakReference<>(activity);
            this.outputFile = outputFile;
            this.frameData = frameData;
        }

        /**
         * RenderScript and the YUV-to-RGB script are created here, on the calling thread, and
         * destroyed in onPostExecute.
         */
        public PictureSaveTask(CameraActivityDocument activity, File outputFile, byte[] data, Camera camera, int frameFormat, Point frameSize) {
            this.activityRef = new WeakReference<>(activity);
            this.outputFile = outputFile;
            this.frameData = data;
            this.cameraRef = new WeakReference<>(camera);
            this.frameFormat = frameFormat;
            this.frameSize = frameSize;
            this.renderScript = RenderScript.create(activity);
            this.yuvConverter = ScriptIntrinsicYuvToRGB.create(this.renderScript, Element.U8_4(this.renderScript));
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Boolean doInBackground(Void... params) {
            CameraActivityDocument activity = activityRef.get();
            if (activity == null) {
                // When the activity is gone, the frame buffer is still handed back to the camera.
                if (cameraRef != null && cameraRef.get() != null) {
                    cameraRef.get().addCallbackBuffer(frameData);
                }
                return false;
            }
            try {
                if (cameraRef != null) {
                    // The recognizer also gets the current shutter rotation. Only a non-empty
                    // result is announced, and only while accessibility is enabled, as a
                    // TYPE_ANNOUNCEMENT event.
                    String resultStr = TextRecognizer.getInstance(activity).detectTextLayout(toBitmap(), activity.cameraView.getShutterRotation());

                    Log.i(TAG, "talkbackStr : " + resultStr);
                    if (!TextUtils.isEmpty(resultStr) && activity.accessibilityManager != null && activity.accessibilityManager.isEnabled()) {
                        AccessibilityEvent event = AccessibilityEvent.obtain();
                        event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                        event.setClassName(getClass().getName());
                        event.setPackageName(activity.getPackageName());
                        event.getText().add(resultStr);
                        activity.accessibilityManager.sendAccessibilityEvent(event);
                    }
                } else {

                    // The rotation is read from the original bytes first, because the JPEG written
                    // below is newly encoded from the decoded bitmap.
                    int bitmapOrientation = BitmapOrientationUtils.readJpegRotation(frameData);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = false;
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bitmap;
                    bitmap = BitmapFactory.decodeByteArray(frameData, 0, frameData.length, options);
                    FileOutputStream output;//保存图片
                    output = new FileOutputStream(outputFile);
                    try {
                        // Quality 80 in RGB_565. The stream is closed in finally even when
                        // compress throws.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
                        bitmap.recycle();
                    } finally {
                        output.close();
                    }
                    ExifInterface exif = new ExifInterface(outputFile.getAbsolutePath());
                    // Standard EXIF orientation values: 6 for 90 degrees clockwise, 3 for 180, 8
                    // for 270. Other angles leave the tag unset, and the file is saved only when
                    // the angle is above 0.
                    switch (bitmapOrientation) {
                        case 90:
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
                            break;
                        case 180:
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "3");
                            break;
                        case 270:
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
                            break;
                        default:
                            break;
                    }
                    if (bitmapOrientation > 0) {
                        exif.saveAttributes();
                    }
                }
                // saving is cleared in both branches and on failure, so talkback analysis can go
                // on even after an exception.
                activity.saving = false;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                activity.saving = false;
                return false;
            }
        }

        public YuvImage toYuvImage() {
            if (frameFormat == ImageFormat.NV21 || frameFormat == ImageFormat.YUY2) {
                return new YuvImage(frameData, frameFormat, frameSize.x, frameSize.y, null);
            }
            return null;
        }

        /**
         * NV21 and YUY2 frames are converted with the RenderScript intrinsic. The input allocation
         * is one byte per element over the whole buffer, and the output is an RGBA allocation of
         * frameSize that is copied into an ARGB_8888 bitmap.
         */
        public Bitmap toBitmap() {
            if (frameFormat == ImageFormat.NV21 || frameFormat == ImageFormat.YUY2) {
                Type.Builder yuvType = new Type.Builder(renderScript, Element.U8(renderScript)).setX(frameData.length);
                Allocation in = Allocation.createTyped(renderScript, yuvType.create(), Allocation.USAGE_SCRIPT);

                Type.Builder rgbaType = new Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(frameSize.x).setY(frameSize.y);
                Allocation out = Allocation.createTyped(renderScript, rgbaType.create(), Allocation.USAGE_SCRIPT);

                in.copyFrom(frameData);

                yuvConverter.setInput(in);
                yuvConverter.forEach(out);

                Bitmap bmpout = Bitmap.createBitmap(frameSize.x, frameSize.y, Bitmap.Config.ARGB_8888);
                out.copyTo(bmpout);
                in.destroy();
                out.destroy();
                return bmpout;
            } else {
                YuvImage yuvImage = toYuvImage();

                if (yuvImage == null) {
                    return null;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                yuvImage.compressToJpeg(new Rect(0, 0, frameSize.x, frameSize.y), 80, baos);

                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                return BitmapFactory.decodeStream(bais);
            }
        }

        @Override
        public void onPostExecute(Boolean flag) {
            CameraActivityDocument activity = activityRef.get();

            // Cleanup runs before the activity check, so RenderScript and the frame buffer are
            // released even after the activity is gone.
            if (renderScript != null) {
                renderScript.destroy();
            }

            if (cameraRef != null && cameraRef.get() != null) {
                cameraRef.get().addCallbackBuffer(frameData);
            }

            if (activity == null) {
                return;
            }

            // Only the JPEG branch continues the capture flow. The talkback branch ends after
            // restoring talkback mode below.
            if (cameraRef == null && outputFile != null) {

                if (flag) {
                    // The flash tag is written before onPictureReady, so any later reader of the
                    // file sees it.
                    CameraActivityDocument.writeFlashExif(outputFile, activity.cameraView.isFlashFired());
                    activity.onPictureReady(outputFile);
                } else {

                    Toast.makeText(activity.getApplicationContext(), R.string.camera_picture_fail, Toast.LENGTH_LONG).show();
                    activity.loadingView.setVisibility(View.GONE);
                    activity.pictureProcessing = false;
                    activity.refreshThumbnailView();
                    // After a failed save the document overlay comes back only in document mode.
                    if (activity.takePictureType == 0) {
                        activity.setShowDocument(activity.autoMode);
                    }
                }
                activity.cameraOverlay.setCapturing(false, 0);
                activity.refreshUiState();
            }
            activity.cameraView.setmTalkbackMode(activity.talkbackMode);
        }
    }

    /**
     * Crops a photo to detected corners, then applies the color mode, writing two files: the
     * cropped image and the processed image. onPostExecute adds the result and either finishes the
     * screen or returns to capturing.
     */
    public static class CropCornersTask extends AsyncTask<Void, Void, Boolean> {

        public WeakReference<CameraActivityDocument> activityRef;
        public WeakReference<Bitmap> croppedBitmap;
        public Point[] corners;
        public String sourcePath;
        public String croppedPath;
        public String docPath;

        public CropCornersTask(CameraActivityDocument activity, String imagePath, Point[] corners) {
            activityRef = new WeakReference<>(activity);
            this.sourcePath = imagePath;
            this.corners = corners;
            Log.i(TAG, "CroppedBitmapCornerToFileTask : " + Arrays.toString(corners));

        }

        @Override
        public Boolean doInBackground(Void... params) {
            CameraActivityDocument activity = activityRef.get();
            if (activity == null) {
                return false;
            }

            croppedPath = BitmapOrientationUtils.createImagePath(activity, "camera");
            Log.i(TAG, "CroppedBitmapCornerToFileTask croppedPath : " + croppedPath);
            Bitmap bitmap;
            // ID card shots use a separate SmartCropper.crop overload with two extra arguments (0,
            // 800).
            if (activity.takePictureType != 2) {
                bitmap = SmartCropper.crop(sourcePath, corners, 0, true);
            } else {
                // Moves each corner 15 px: index 0 by (+15,+15), 1 by (-15,+15), 2 by (-15,-15), 3
                // by (+15,-15). With the order top-left, top-right, bottom-right, bottom-left this
                // pulls the quad inward. The array is changed in place, so the stored corners are
                // the moved ones.
                corners[0] = new Point(corners[0].x + 15, corners[0].y + 15);
                corners[1] = new Point(corners[1].x - 15, corners[1].y + 15);
                corners[2] = new Point(corners[2].x - 15, corners[2].y - 15);
                corners[3] = new Point(corners[3].x + 15, corners[3].y - 15);
                bitmap = SmartCropper.crop(sourcePath, corners, 0, true, 0, 800);
            }
            croppedBitmap = new WeakReference<>(bitmap);
            if (bitmap == null) {
                return false;
            }
            FileOutputStream output;//保存图片
            try {
                output = new FileOutputStream(croppedPath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // The processed image is made from the cropped file just written, using the activity's
            // colorFilter, which is 7 for ID cards.
            if (activity.takePictureType != 2) {
                bitmap = SmartCropper.docOptimization(
                        croppedPath, activity.colorFilter, true, 0);
            } else {
                bitmap = SmartCropper.docOptimization(
                        croppedPath, activity.colorFilter, true, 0, 800);
            }
            croppedBitmap = new WeakReference<>(bitmap);

            if (bitmap == null) {
                return false;
            }
            docPath = BitmapOrientationUtils.createImagePath(activity, "camera");
            FileOutputStream output2;//保存图片
            try {
                output2 = new FileOutputStream(docPath);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output2);
                output2.close();
                bitmap.recycle();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute(Boolean aBoolean) {
            Log.i(TAG, "CroppedBitmapCornerToFileTask aBoolean : " + aBoolean);

            CameraActivityDocument activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.loadingView.setVisibility(View.GONE);
            if (aBoolean) {
                Log.i(TAG, "转换完毕 : " + docPath);
                CameraImage cameraImage = new CameraImage(sourcePath, croppedPath, docPath, corners);
                activity.cameraImages.add(cameraImage);
                // A single-shot caller, or single mode outside ID cards, ends the screen here with
                // all collected images.
                if (activity.takePictureMode == TAKE_PICTURE_MODE.SINGLE || (!activity.multiMode && activity.takePictureType != 2)) {
                    Intent intent = new Intent();
                    intent.putExtra(KEY_CAMERA_IMAGES, activity.cameraImages);
                    intent.putExtra(KEY_SHOW_DOCUMENT_EXTRA, activity.showDocument);
                    intent.putExtra(KEY_TAKE_PICTURE_TYPE, activity.takePictureType);
                    intent.putExtra(KEY_HAS_DETECTED_CORNERS, true);
                    intent.putExtra(KEY_MULTI_MODE, activity.multiMode);
                    intent.putExtra(KEY_AUTO_MODE, activity.autoMode);
                    intent.putExtra(KEY_COLOR_FILTER, activity.colorFilter);

                    activity.setResult(RESULT_OK, intent);
                    activity.finish();
                } else {
                    activity.pictureProcessing = false;
                    activity.refreshThumbnailView();
                    if (activity.takePictureType != 2) {
                        activity.setShowDocument(activity.autoMode);
                    }
                }
            } else {
                // On failure the photo is not added at all, unlike onDetectionError, which keeps
                // the uncropped photo.
                activity.pictureProcessing = false;
                activity.showToast(R.string.detect_corner_fail);
                if (activity.takePictureType != 2) {
                    activity.setShowDocument(activity.autoMode);
                }
            }
        }

    }

    /**
     * Close and back both land here. An open popup only closes; the picker limits are reset.
     * Leaving with photos in multi mode asks first. Every exit clears the list and returns
     * RESULT_CANCELED together with the current mode settings.
     */
    private void finishCapture(View view) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        if (imagePicker != null) {
            imagePicker.clearSelectedImages();
            imagePicker.setSelectLimit(0);
            imagePicker.setMinSelectLimit(0);
            imagePicker.setCrop(false);
        }

        if (cameraImages.size() > 0 && multiMode) {
            MessageDialog.Builder materialDialogBuilder = new MessageDialog.Builder(this)
                    .title(R.string.ns_camera_tip)
                    .content(R.string.ns_camera_multi_picture_token)
                    .positiveText(R.string.ns_camera_multi_mode_finish)
                    .negativeText(R.string.ns_camera_cancel)
                    .onPositive(new MessageDialog.ButtonCallback() {
                        @Override
                        public void onClick(MessageDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            cameraImages.clear();
                            Intent intent = new Intent();
                            intent.putExtra(KEY_MULTI_MODE, multiMode);
                            intent.putExtra(KEY_AUTO_MODE, autoMode);
                            intent.putExtra(KEY_COLOR_FILTER, colorFilter);
                            setResult(RESULT_CANCELED, intent);
                            finish();
                        }
                    })
                    .onNegative(new MessageDialog.ButtonCallback() {
                        @Override
                        public void onClick(MessageDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    });
            materialDialogBuilder.show();
        } else {
            cameraImages.clear();
            Intent intent = new Intent();
            intent.putExtra(KEY_MULTI_MODE, multiMode);
            intent.putExtra(KEY_AUTO_MODE, autoMode);
            intent.putExtra(KEY_COLOR_FILTER, colorFilter);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * Creates the array the first time and then copies the four references into it. The Point
     * objects are shared with the input, and at least four points are needed.
     */
    private void storeDetectedCorners(final Point[] points) {
        if (detectedCorners == null) {
            detectedCorners = new Point[4];
        }
        detectedCorners[0] = points[0];
        detectedCorners[1] = points[1];
        detectedCorners[2] = points[2];
        detectedCorners[3] = points[3];
    }

    /**
     * onResume passes true, making the status and navigation bars translucent; false clears both
     * flags.
     */
    private void applyWindowFlags(boolean translucent) {
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (translucent) {
            attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        } else {
            attributes.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS & ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }
        window.setAttributes(attributes);
    }

    /**
     * The field changes at once on the calling thread, and the view update runs on the UI thread.
     * refreshDocumentCornersView may then replace the field with what the camera view accepted.
     */
    public void setShowDocument(boolean isShowDocument) {
        showDocument = isShowDocument;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshDocumentCornersView();
            }
        });
    }

    @Override
    public void onCameraOpened(CameraViewDocument camera, boolean on) {
        Log.i(TAG, "onCameraOpen : " + on);

        // A new listener is made on every open; onWindowFocusChanged disables the current one when
        // focus is lost.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int oldOrientation) {
                rotateButtonsTo(oldOrientation);
            }
        };
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        } else {
            rotateButtonsTo(90);
        }

        refreshUiState();

        cameraView.autoFocus();

        if (takePicturePreview) {
            int w = PointValidator.getScreenWidth(this);
            int h = PointValidator.getScreenHeight(this);
            Point ps = camera.getPreviewSize();
            RelativeLayout.LayoutParams cargs = (RelativeLayout.LayoutParams) cameraContainer.getLayoutParams();

            cargs.topMargin = 0;
            cargs.width = w;


            float xxx = 1.0f * w;
            // The container keeps the screen width, and its height follows the preview aspect.
            // Example: width 1080 and preview 1920x1080 give a = round(1080 * 1920 / 1080) = 1920.
            int a = Math.round(1.0f * xxx * Math.max(ps.x, ps.y) / Math.min(ps.x, ps.y));
            if (a > w) {
                cargs.height = a;

                // When the screen's height-to-width ratio is above 1.7777778, for example 2340 /
                // 1080 = 2.17, the container is placed above the bottom bar.
                float bb = 1.0f * h / xxx;
                double cc = 1.7777778;
                if (bb > cc)
                    cargs.addRule(RelativeLayout.ABOVE, bottomLayout.getId());

                cameraContainer.setLayoutParams(cargs);
            }
            RelativeLayout.LayoutParams args = (RelativeLayout.LayoutParams) cameraView.getLayoutParams();
            args.topMargin = 0;
            cameraView.setLayoutParams(args);
        }
    }

    @Override
    public void onTouchShot(CameraViewDocument camera, final CameraViewDocument.ShotCallback callback) {
        if (camera != cameraView) {
            throw new IllegalStateException("take a picture from another camera?");
        }
        if (shotOnTouch) {
            doTakePicture(callback, false);
        } else {
            cameraView.autoFocus();
        }
    }

    @Override
    public void onDetectionSuccess(Point[] documentCorner) {
        Log.i(TAG, "onDetectSuccess : " + Arrays.toString(documentCorner));
        if (documentCorner.length == 4) {
            Point swap = documentCorner[2];
            documentCorner[2] = documentCorner[3];
            documentCorner[3] = swap;
        }
        if (needsCropStep()) {
            Log.i(TAG, "needCropImage...");
            detectedCorners = documentCorner;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.GONE);
                    cropExpanded = true;
                    updateCropEdgeIconView();
                    applyCropPointsToView();
                }
            });
        } else {
            // ID card images are always processed with color mode 7, whatever the user picked; the
            // field keeps 7 afterwards.
            if (takePictureType == 2) {
                colorFilter = 7;
            }
            detectedCornersFlag = true;
            cropCornersTask = new CropCornersTask(this, photoFile.getAbsolutePath(), documentCorner);
            cropCornersTask.execute();
        }
    }

    @Override
    public void onDetectionError(String error) {
        Log.i(TAG, "onDetectFail : " + error);
        if (needsCropStep()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.GONE);
                }
            });
            return;
        }
        CameraImage image = new CameraImage(photoFile.getAbsolutePath(), "", "", null);
        cameraImages.add(image);
        // Same finishing rule as addCapturedImage, written as a negation. The result reports
        // KEY_HAS_DETECTED_CORNERS as false.
        if (takePictureMode == TAKE_PICTURE_MODE.SINGLE || !(multiMode || takePictureType == 2)) {
            Intent intent = new Intent();
            intent.putExtra(KEY_CAMERA_IMAGES, cameraImages);
            intent.putExtra(KEY_SHOW_DOCUMENT_EXTRA, showDocument);
            if (takePictureType != 2) {
                intent.putExtra(KEY_TAKE_PICTURE_TYPE, takePictureType);
            }
            intent.putExtra(KEY_HAS_DETECTED_CORNERS, false);

            intent.putExtra(KEY_MULTI_MODE, multiMode);
            intent.putExtra(KEY_AUTO_MODE, autoMode);
            intent.putExtra(KEY_COLOR_FILTER, colorFilter);

            setResult(RESULT_OK, intent);
            finish();
        } else {
            refreshThumbnailView();
            pictureProcessing = false;
            detectedCornersFlag = false;
            if (takePictureType != 2) {
                setShowDocument(autoMode);
            }
            // The loading view is hidden on the UI thread because this callback may run on the
            // detector's worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Builds the color mode popup for type 7, with the current choice shown in the primary color.
     * The height is padding plus one row height times (type + 1); for type 7 that is 20 dp + 36 dp
     * * 8 = 308 dp. Other types return early because no view is inflated for them.
     */
    private void showColorPopup(View anchorView, int popupWidth, int type, boolean isMain) {
        View popupView = null;
        if (type == 7) {
            popupView = getLayoutInflater().inflate(R.layout.ui_recognize_color_pop_up, container, false);

            colorOption1Text = popupView.findViewById(R.id.recognize_control_color_doc_color1_tv);
            colorOption2Text = popupView.findViewById(R.id.recognize_control_color_doc_color2_tv);
            colorBlackText = popupView.findViewById(R.id.recognize_control_color_doc_black_tv);
            colorGrayText = popupView.findViewById(R.id.recognize_control_color_doc_gray_tv);
            colorOriginStrongText = popupView.findViewById(R.id.recognize_control_color_doc_origin_strong_tv);
            colorOriginGrayText = popupView.findViewById(R.id.recognize_control_color_doc_origin_gray_tv);
            colorOriginText = popupView.findViewById(R.id.recognize_control_color_doc_origin_tv);

            colorOption1Text.setOnClickListener(clickListener);
            colorOption2Text.setOnClickListener(clickListener);
            colorBlackText.setOnClickListener(clickListener);
            colorGrayText.setOnClickListener(clickListener);
            colorOriginStrongText.setOnClickListener(clickListener);
            colorOriginGrayText.setOnClickListener(clickListener);
            colorOriginText.setOnClickListener(clickListener);

            // Exactly one option is shown in the primary color. Code 7 from ID card detection
            // falls to default, which leaves every option in the layout's own color.
            switch (colorFilter) {
                case 0:
                    colorOption1Text.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOption2Text.setTextColor(getResources().getColor(R.color.black_gray));
                    colorBlackText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorGrayText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginStrongText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginGrayText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginText.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                    break;
                case 1:
                    colorOption1Text.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                    colorOption2Text.setTextColor(getResources().getColor(R.color.black_gray));
                    colorBlackText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorGrayText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginStrongText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginGrayText.setTextColor(getResources().getColor(R.color.black_gray));
                    break;
                case 2:
                    colorOption1Text.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOption2Text.setTextColor(getResources().getColor(R.color.black_gray));
                    colorBlackText.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                    colorGrayText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginStrongText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginGrayText.setTextColor(getResources().getColor(R.color.black_gray));
                    break;
                case 3:
                    colorOption1Text.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOption2Text.setTextColor(getResources().getColor(R.color.black_gray));
                    colorBlackText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorGrayText.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                    colorOriginText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginStrongText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginGrayText.setTextColor(getResources().getColor(R.color.black_gray));
                    break;
                case 4:
                    colorOption1Text.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOption2Text.setTextColor(getResources().getColor(R.color.black_gray));
                    colorBlackText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorGrayText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginStrongText.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                    colorOriginGrayText.setTextColor(getResources().getColor(R.color.black_gray));
                    break;
                case 5:
                    colorOption1Text.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOption2Text.setTextColor(getResources().getColor(R.color.black_gray));
                    colorBlackText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorGrayText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginStrongText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginGrayText.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                    break;
                case 6:
                    colorOption1Text.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOption2Text.setTextColor(getResources().getColor(R.color.colorPrimary_light));
                    colorBlackText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorGrayText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginStrongText.setTextColor(getResources().getColor(R.color.black_gray));
                    colorOriginGrayText.setTextColor(getResources().getColor(R.color.black_gray));
                    break;
                default:
                    break;
            }
        }

        if (popupView == null) return;

        int padding = PointValidator.dpToPx(this, 20.0F);
        int mContentHeight = 0;
        if (type == 1) {
            mContentHeight = PointValidator.dpToPx(this, 30.0F);
        } else if (type == 2) {
            mContentHeight = PointValidator.dpToPx(this, 36.0F);
        } else {
            mContentHeight = PointValidator.dpToPx(this, 36.0F);
        }

        popupWindow = new PopupWindow(popupView, popupWidth,
                padding + mContentHeight * (type + 1));

        // Centers the popup horizontally under the anchor. Example: anchor 300 px, popup 480 px
        // gives offsetX = -90.
        int offsetX = (anchorView.getWidth() - popupWidth) / 2;

        if (type == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                popupWindow.showAsDropDown(anchorView, offsetX, -PointValidator.dpToPx(this, 4.0F));
            } else {
                popupWindow.showAsDropDown(anchorView, offsetX, PointValidator.dpToPx(this, 4.0F));
            }

        } else {
            // The vertical offsets differ between API 24 and later and earlier versions, and the
            // type 1 and non-main cases use their own offsets.
            if (isMain) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    popupWindow.showAsDropDown(anchorView, offsetX, PointValidator.dpToPx(this, 17.0F));
                } else {
                    popupWindow.showAsDropDown(anchorView, offsetX, -PointValidator.dpToPx(this, 20.0F));
                }
            } else {
                popupWindow.showAsDropDown(anchorView, offsetX, 0);
            }
        }
    }

    /**
     * Closes the crop panel, re-enables the camera controls and shows the processed file in the
     * color preview. The loading view is shown and is hidden later by whichever task finishes the
     * image.
     */
    private void showColorFilterView(CameraImage bitmap) {
        Log.i(TAG, "hideCropViewAndShowColorFilterView : " + bitmap.toString());

        cropperLayout.setVisibility(View.GONE);
        takePhotoButton.setEnabled(true);
        closeButton.setEnabled(true);
        lightButton.setEnabled(true);
        colorViewLayout.setVisibility(View.VISIBLE);
        colorFilterImage.setImageURI(Uri.fromFile(new File(bitmap.getProcessedPath())));
        loadingView.setVisibility(View.VISIBLE);
    }

    private boolean isSameString(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return true;
        }
        return s2.equals(s1);
    }

    @Override
    public void onMotionChanged(MotionSensor rotationSensor, final double angle) {

        // Example with motionThreshold 40: an angle of 0.55 gives true, which blocks automatic
        // shots when stabilization is on, and 0.3 gives false.
        final boolean stableNow = (angle > motionThreshold / 100.0);
        if (stableNow != stable) {
            stable = stableNow;
            updateCaptureButton();
        }
        if (pendingShot && !stable) {
            // pendingShot stays set when the forced shot is not accepted, so the next motion
            // update tries again.
            pendingShot = !doTakePicture(null, true);
        }
    }
}
