/*
 * Shows OCR text in an editable field, either for one image, whose GeneralResult JSON comes in the
 * "recognizeResult" extra, or for an image folder, whose per-image results are read from the
 * recognition history. The user can then copy, share, translate or export the text and preview the
 * source images. The first window-focus gain starts loading: loadSingleResult runs directly, or
 * MSG_LOAD_RESULT is posted to ResultHandler, which calls loadFolderResults. Picking a format
 * re-runs the same loader with formatSelected set. After the first load, a scanFu request may
 * chain through ResultHandler to verify and then appLaunchWithUser. Back handling, touch dispatch
 * and format switching all read shared flags such as inPreview, isTextModified and the current
 * popupWindow.
 */
package com.melvivo.baimiao.ui;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.imagepicker.bean.ImageFolder;
import com.lzy.imagepicker.bean.ImageItem;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.MainActivity;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.GeneralResult;
import com.melvivo.baimiao.domain.PostMessage;
import com.melvivo.baimiao.domain.RecognizeHistoryInfo;
import com.melvivo.baimiao.domain.RecognizeHistoryItem;
import com.melvivo.baimiao.domain.UserInfomation;
import com.melvivo.baimiao.service.BaseService;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.ApiRequest;
import unnamed.ImagePreviewAdapter;
import unnamed.DeviceIdHelper;
import unnamed.ImageUtils;
import unnamed.Logger;
import unnamed.RecognizeHistoryDao;
import androidx.fragment.app.FragmentTransaction;
import unnamed.RequestBuilder;
import unnamed.ShareAppChecker;
import unnamed.ExportDocumentHelper;
import unnamed.ScanExportManager;
import unnamed.AppUtils;
import com.melvivo.baimiao.ui.fragment.DialogNewYearActivityFragment;
import unnamed.ClickUtils;

public class RecognizeResult extends BaseActivity implements View.OnClickListener {

    /**
     * Simple class name. It is the key passed to BaseService.register in onCreate, which matches
     * how findActivity is queried with simple names, and it is also the log tag.
     */
    public static final String TAG = RecognizeResult.class.getSimpleName();

    /**
     * Posted with a 300 ms delay from onWindowFocusChanged when there is no single-result JSON;
     * the handler answers it by building the folder text.
     */
    public static final int MSG_LOAD_RESULT = 10001;

    public ViewGroup container;

    public TextView actionBarTitle;

    public EditText resultEdit;

    public ScrollView previewScroll;

    public SwipeRecyclerView recyclerView;

    public SubsamplingScaleImageView previewImage;

    public LinearLayout previewLayout;

    public PopupWindow popupWindow;

    public Gson gson;

    /**
     * Text most recently placed in resultEdit by a loader. requestVerify sends this value, not the
     * user's later edits.
     */
    public String resultText;

    /**
     * Source image of the single result; it supplies the preview path, the width and height used
     * to size the preview, and the history lookup key in onPause.
     */
    public ImageItem imageItem;

    public TextView previewButton;

    /**
     * Width in pixels. It is used both as the preview width and as the base for scaling the
     * preview height.
     */
    public int screenWidth;

    /**
     * Whether this is empty selects folder mode over single mode everywhere: in the loaders,
     * onPause, applyFormat and the preview panel.
     */
    public String resultJson;

    /**
     * When non-empty, replaces the text built from generalResult in loadSingleResult, whatever
     * format mode is chosen.
     */
    public String selectedText;

    public GeneralResult generalResult;

    /**
     * Set only by processScanFu; requestVerify returns without sending while it is false.
     */
    public boolean checkPassed = false;

    /**
     * Toggled by the preview button. Back presses clear it, and close the panel, before they can
     * leave the screen.
     */
    public boolean inPreview = false;

    /**
     * Filled in loadFolderResults before findHistoryItem scans it; a lookup before that point
     * would have nothing loaded.
     */
    public RecognizeHistoryInfo historyInfo;

    public ImageFolder imageFolder;

    public ImagePreviewAdapter itemAdapter;

    /**
     * Makes the focus-triggered load a one-time step, because window focus can be gained many
     * times during the activity's life.
     */
    public boolean initialized = false;

    /**
     * true builds text with joinOcrResultText, which also takes the ImageItem; false uses
     * joinResultWords on the result alone. The loaders consult it only after formatSelected is
     * set.
     */
    public boolean formatMode = true;

    /**
     * Stays false until a format item is picked. While false, the loaders also set up previews and
     * start the scanFu request; once true, re-runs only rebuild the text.
     */
    public boolean formatSelected = false;

    /**
     * Set by every text change, including a loader's own setText, which is why the loaders clear
     * it 100 ms later. When true, picking a format first asks for confirmation.
     */
    public boolean isTextModified = false;

    /**
     * One handler per activity; it receives request responses and the delayed folder-load message.
     */
    public final ResultHandler resultHandler = new ResultHandler(this);

    /**
     * Message codes: MSG_LOAD_RESULT builds the multi-image text, 1 carries a request response
     * whose bundle names its "method", and ApiRequest.MSG_REQUEST_FAILED only closes the loading
     * dialog.
     */
    public static class ResultHandler extends Handler {
        /**
         * The weak reference lets a pending delayed message or late response outlive a finished
         * activity; once the activity is collected, handleMessage sees null and drops the message.
         */
        public final WeakReference<RecognizeResult> activityRef;

        public ResultHandler(RecognizeResult activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RecognizeResult mActivity = activityRef.get();
            if (mActivity != null) {
                switch (msg.what) {
                    case MSG_LOAD_RESULT:
                        mActivity.loadFolderResults();
                        break;
                    case 1:
                        // response of a request, dispatched by its method
                        String method = msg.getData().getString("method", "");
                        String result = msg.getData().getString("data");
                        // The "" default keeps equals safe when no method is set. Method names
                        // other than these three are ignored.
                        if (method.equals("api/new_year_activity/scanFu")) {
                            mActivity.processScanFu(result);
                        } else if (method.equals("api/new_year_activity/verify")) {
                            mActivity.processVerify(result);
                        } else if (method.equals("api/v2.user/appLaunchWithUser")) {
                            mActivity.processAppLaunch(result);
                        }
                        break;
                    // A failed request only closes the dialog; checkPassed keeps its value and no
                    // later step of the chain runs.
                    case ApiRequest.MSG_REQUEST_FAILED:
                        mActivity.dismissLoadingDialog();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inner, not static, so that it can set the activity's isTextModified flag; only onTextChanged
     * does anything.
     */
    public class ResultTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Also fires for programmatic setText, not just typing.
            isTextModified = true;
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    @Override
    public void initActionBar() {
        super.initActionBar();
        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setTitle(R.string.recognize_result);
        getActionBarCompat().setDisplayShowCustomEnabled(true);
        //自定义Title，使其居中
        ActionBar.LayoutParams lp1 = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL);
        // The parent is given only so layout params resolve; the view is not attached here.
        // Clicking action_bar_text_rl reaches onClick and opens the format popup.
        View titleView = LayoutInflater.from(this).inflate(R.layout.actionbar_custom_view_result, container, false);
        titleView.findViewById(R.id.action_bar_text_rl).setOnClickListener(this);
        actionBarTitle = titleView.findViewById(R.id.action_bar_text);
        // The starting label matches formatMode's default of true.
        actionBarTitle.setText(R.string.recognize_result_format);
        getActionBarCompat().setCustomView(titleView, lp1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While a popup is showing, any touch only closes it. Returning false without calling
        // super keeps the gesture from reaching the views underneath.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back closes the popup first, then the preview panel, and only then leaves, returning
        // RESULT_OK with an empty intent.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else if (inPreview) {
            inPreview = false;
            updatePreviewPanel();
        } else {
            setResult(RESULT_OK, new Intent());
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // The fast-click guard runs before the switch, so it also throttles the popup items and
        // format items handled below.
        if (ClickUtils.isFastClick()) {
            return;
        }
        switch (id) {
            case R.id.control_copy:
                copyText(resultEdit.getText().toString());
                showToastRes(R.string.action_recognize_result_copy);
                break;
            case R.id.control_share:
                // The second argument is the popup's row count: 4 share targets, or 2 export
                // formats for control_export. showSharePopup sizes the popup from it.
                showSharePopup(v, 4);
                break;
            case R.id.control_export:
                showSharePopup(v, 2);
                break;
            case R.id.control_translate:
                // Sends the current edited text, not resultText.
                Intent translate = new Intent(this, RecognizeResultTranslate.class);
                translate.putExtra("recognizeResultText", resultEdit.getText().toString());
                startActivity(translate);
                break;
            case R.id.control_preview:
                inPreview = !inPreview;
                updatePreviewPanel();
                break;
            case R.id.action_bar_text_rl:
                // The format popup is anchored under the custom title view set in initActionBar.
                showFolderMorePopup(getActionBarCompat().getCustomView());
                break;
            case R.id.multi_select_fl:
                break;
            case R.id.recognize_result_share_more:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                shareText(getResources().getString(R.string.action_share_to), getResources().getString(R.string.action_share), resultEdit.getText().toString());
                break;
            case R.id.recognize_result_share_wechat:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                // The text goes to the clipboard first, because openWechat launches the app's
                // launcher screen with no text extra. The same holds for the two cases below.
                copyText(resultEdit.getText().toString());
                openWechat();
                break;
            case R.id.recognize_result_share_qq:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                copyText(resultEdit.getText().toString());
                openQq();
                break;
            case R.id.recognize_result_share_sina:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                copyText(resultEdit.getText().toString());
                openWeibo();
                break;
            case R.id.recognize_result_export_txt:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                // The loading dialog is shown on the main thread while the export runs in the
                // background. The listener is set just before each export so the singleton reports
                // to this screen.
                showLoading();
                ClickUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        ExportDocumentHelper.getInstance().setListener(exportListener);
                        ExportDocumentHelper.getInstance().exportTxt(RecognizeResult.this, resultEdit.getText().toString(), getExportDirectory(), null);
                    }
                });
                break;
            case R.id.recognize_result_export_doc:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                showLoading();
                // The map is filled on the main thread before the background task starts. Its key
                // is the placeholder name passed along with the R.raw.baimiao_doc template.
                final Map<String, String> params = new HashMap<>();
                params.put("${baimiaoContent}", ExportDocumentHelper.getInstance().formatContent(resultEdit.getText().toString()));
                ClickUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        ExportDocumentHelper.getInstance().setListener(exportListener);
                        ExportDocumentHelper.getInstance().exportDoc(RecognizeResult.this, params, R.raw.baimiao_doc, getExportDirectory(), null);
                    }
                });
                break;

            //popupWindow
            default:
                // The format items built in showFolderMorePopup have no id, so they land here and
                // their tag selects the mode. If there are unsaved edits the user must confirm
                // first, because applyFormat rebuilds the text and replaces them.
                if (v instanceof TextView) {
                    if (popupWindow != null && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                    }
                    if (isTextModified) {
                        confirmFormatChange(v.getTag().toString());
                    } else {
                        applyFormat(v.getTag().toString());
                    }
                }
                break;
        }
    }

    /**
     * applyFormat runs only when the dialog's handler receives message code 1; any other code
     * leaves the edited text as it is.
     */
    private void confirmFormatChange(final String tag) {
        ClickUtils.showDialog(this, getResources().getString(R.string.dialog_tip_warning),
                getResources().getString(R.string.recognize_result_format_tip),
                null, 2, null, null, new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        if (msg.what == 1) {
                            applyFormat(tag);
                        }
                    }
                });
    }

    /**
     * The callbacks may arrive on the background export thread, so both switch to the main thread
     * before touching the dialog or starting an activity. On success, FileDisplayActivity receives
     * the file path, isPDF=false and the current text.
     */
    public ExportDocumentHelper.OnExportListener exportListener = new ExportDocumentHelper.OnExportListener() {
        @Override
        public void onFailure(final String msg) {
            ClickUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    showToast(msg);
                }
            });
        }

        @Override
        public void onSuccess(final String path) {
            Logger.d(getTag(), "RecognizeResult mOnExportDocumentHelperListener: " + path);
            ClickUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    Intent intent = new Intent(RecognizeResult.this, FileDisplayActivity.class);
                    intent.putExtra("path", path);
                    intent.putExtra("isPDF", false);
                    intent.putExtra("content", resultEdit.getText().toString());
                    startActivity(intent);
                }
            });
        }
    };

    /**
     * Any tag other than "FORMAT" counts as unformatted; for example, "UNFORMAT" sets
     * formatMode=false and the text is rebuilt with joinResultWords. Setting formatSelected makes
     * the loader skip preview setup and the scanFu request.
     */
    private void applyFormat(String tag) {
        formatSelected = true;
        isTextModified = false;
        if ("FORMAT".equals(tag)) {
            actionBarTitle.setText(R.string.recognize_result_format);
            formatMode = true;
        } else {
            actionBarTitle.setText(R.string.recognize_result_format_no);
            formatMode = false;
        }
        if (!AppUtils.isEmpty(resultJson)) {
            loadSingleResult();
        } else {
            loadFolderResults();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration under TAG lets other screens find this activity through BaseService.
        BaseService.register(this, TAG);
        setContentView(R.layout.activity_recognize_result);
        container = findViewById(R.id.container);

        resultEdit = findViewById(R.id.iv_result);
        // The watcher is attached before any text is set, so the loaders' own setText calls also
        // mark the text modified until their delayed reset runs.
        resultEdit.addTextChangedListener(new ResultTextWatcher());
        previewScroll = findViewById(R.id.preview_sv);
        recyclerView = findViewById(R.id.recycler);
        previewLayout = findViewById(R.id.preview_ll);
        previewImage = findViewById(R.id.preview_image);

        previewButton = findViewById(R.id.control_preview);

        findViewById(R.id.control_copy).setOnClickListener(this);
        findViewById(R.id.control_share).setOnClickListener(this);
        findViewById(R.id.control_translate).setOnClickListener(this);
        findViewById(R.id.control_export).setOnClickListener(this);
        previewButton.setOnClickListener(this);

        screenWidth = AppUtils.getScreenWidth(this);
        // Only the extras are read here; the text is built later, on the first window focus.
        resultJson = getIntent().getStringExtra("recognizeResult");
        selectedText = getIntent().getStringExtra("recognizeResultSelected");

        gson = new Gson();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.recognize_result, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while a popup or the preview panel is open, so the leaving branch of
        // onBackPressed is reached only when neither is.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (popupWindow != null && popupWindow.isShowing()) {
                popupWindow.dismiss();
                return true;
            } else if (inPreview) {
                inPreview = false;
                updatePreviewPanel();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a popup is open, any menu selection only closes it.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return true;
        }

        final int id = item.getItemId();
        switch (id) {
            // Up goes back through super.onBackPressed without the setResult call made in this
            // class's onBackPressed.
            case android.R.id.home:
                // back button
                super.onBackPressed();
                return true;
            case R.id.action_recognize_result:
                // Finishes the crop and multi-document screens if they are registered, then
                // returns to MainActivity. CLEAR_TOP with SINGLE_TOP reuses an existing
                // MainActivity and clears the activities above it.
                if (BaseService.findActivity(ImageCropperAndRecognizeActivity.class.getSimpleName()) != null) {
                    (BaseService.findActivity(ImageCropperAndRecognizeActivity.class.getSimpleName())).finish();
                }
                if (BaseService.findActivity(MultiDocumentProcessActivity.class.getSimpleName()) != null) {
                    (BaseService.findActivity(MultiDocumentProcessActivity.class.getSimpleName())).finish();
                }
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves edits only in single-result mode, because imageItem is set only by
        // loadSingleResult. The history key is originPath, falling back to path, with type 0; if no
        // such item exists, nothing is saved.
        if (!AppUtils.isEmpty(resultJson) && imageItem != null) {
            RecognizeHistoryItem historyItem = RecognizeHistoryDao.getInstance(this)
                    .getByKeyAndType(AppUtils.isEmpty(imageItem.originPath) ? imageItem.path : imageItem.originPath, 0);
            if (historyItem != null) {
                historyItem.setModified_result_string(resultEdit.getText().toString());
                RecognizeHistoryDao.getInstance(this).updateItem(historyItem);
            }
        }
        // Clears the export manager's listener so it no longer calls back into this paused screen.
        ScanExportManager.getInstance().setListener(null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Loading waits for the first focus gain; because of initialized, later focus changes do
        // nothing here.
        if (hasFocus && !initialized) {
            initialized = true;
            if (!AppUtils.isEmpty(resultJson)) {
                loadSingleResult();
            } else {
                resultHandler.sendEmptyMessageDelayed(MSG_LOAD_RESULT, 300);
            }
        }
    }

    /**
     * Returns early, leaving the text unchanged, when the "imageFolder" extra is missing.
     * Otherwise it concatenates each recognized image's text and collects the preview list.
     */
    private void loadFolderResults() {
        StringBuilder stringBuilder = new StringBuilder();

        imageFolder = (ImageFolder) getIntent().getSerializableExtra("imageFolder");
        if (imageFolder == null) {
            return;
        }

        // historyInfo must be loaded before the loop, because findHistoryItem scans it.
        historyInfo = RecognizeHistoryDao.getInstance(this).queryByImages(imageFolder.images);
        RecognizeHistoryItem defaultItem;
        ArrayList<ImageItem> items = new ArrayList<>();
        // Each image's key from ClickUtils.getImageKey is matched against the history's full image
        // keys. Only entries with status 2 contribute; the others add neither text nor preview.
        for (ImageItem child : imageFolder.images) {
            defaultItem = findHistoryItem(ClickUtils.getImageKey(child));
            if (defaultItem != null && defaultItem.getStatus() == 2) {
                Logger.i(TAG, defaultItem.toString());
                // Before any format choice, the text is the child's own GeneralResult JSON if it
                // has one, otherwise the saved modified text. After a choice, it is rebuilt from
                // the child's JSON or the stored json_result_string, so saved edits are not used.
                // Example: image A carries generalResult and image B does not; at first, A gives
                // joinOcrResultText output and B gives its saved text.
                if (formatSelected) {
                    if (formatMode) {
                        stringBuilder.append(AppUtils.joinOcrResultText(gson.fromJson(AppUtils.isEmpty(child.generalResult) ? defaultItem.getJson_result_string() : child.generalResult, GeneralResult.class), child));
                    } else {
                        stringBuilder.append(AppUtils.joinResultWords(gson.fromJson(AppUtils.isEmpty(child.generalResult) ? defaultItem.getJson_result_string() : child.generalResult, GeneralResult.class)));
                    }
                } else {
                    if (!AppUtils.isEmpty(child.generalResult)) {
                        stringBuilder.append(AppUtils.joinOcrResultText(gson.fromJson(child.generalResult, GeneralResult.class), child));
                    } else {
                        stringBuilder.append(defaultItem.getModified_result_string());
                    }
                }
                // Every contributing image is followed by a blank line, including the last one, so
                // the text ends with "\n\n".
                stringBuilder.append("\n\n");

                // The preview entry comes from the history's stored image JSON, not from the
                // folder child.
                ImageItem imageItem = gson.fromJson(defaultItem.getJson_image_string(), ImageItem.class);
                if (AppUtils.isEmpty(getDisplayPath(imageItem))) {
                    // An item with no usable image path adds no preview; later images still add
                    // their text and previews.
                    continue;
                } else {
                    items.add(imageItem);
                }
            } else {
                continue;
            }
        }
        resultText = stringBuilder.toString();
        resultEdit.setText(resultText);
        // Focus and the hover event are sent after the text is in place. The reset 100 ms later
        // runs after the watcher has fired for this setText, so only later user edits count as
        // modifications.
        resultEdit.requestFocus();
        resultEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                resultEdit.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                isTextModified = false;
            }
        }, 100);

        // Runs only on the first load: it builds the preview list, marks load-more finished, and
        // starts the scanFu check.
        if (!formatSelected) {
            itemAdapter = new ImagePreviewAdapter(this, items);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));// 布局管理器。
            recyclerView.setAdapter(itemAdapter);
            recyclerView.loadMoreFinish(false, false);

            // The fragment has no surrounding braces, and userId is added only when the current
            // user id is above 0; for user 42 it reads "imei":"<id>","userId":"42".
            // RequestBuilder.build turns it into what startRequest sends.
            String imeiParams = "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(this) + "\"";
            String params = app.getCurrentUserId() > 0L
                    ? "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(this) + "\",\"userId\":\"" + app.getCurrentUserId() + "\""
                    : imeiParams;
            String signedHeaders = RequestBuilder.build(this, params);
            startRequest(resultHandler, "api/new_year_activity/scanFu", signedHeaders);
        }
    }

    /**
     * Parses resultJson on every call, so a format switch rebuilds the text from the original
     * recognition rather than from the edits.
     */
    private void loadSingleResult() {
        generalResult = gson.fromJson(resultJson, GeneralResult.class);

        imageItem = (ImageItem) getIntent().getSerializableExtra("recognizeImageItem");

        // selectedText takes priority over both format modes, so switching formats leaves it
        // unchanged.
        if (AppUtils.isEmpty(selectedText)) {
            if (formatSelected) {
                if (formatMode) {
                    resultText = AppUtils.joinOcrResultText(generalResult, imageItem);
                } else {
                    resultText = AppUtils.joinResultWords(generalResult);
                }
            } else {
                resultText = AppUtils.joinOcrResultText(generalResult, imageItem);
            }
        } else {
            resultText = selectedText;
        }
        resultEdit.setText(resultText);
        resultEdit.requestFocus();
        resultEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                resultEdit.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                isTextModified = false;
            }
        }, 100);

        if (!formatSelected) {
            // If no image path resolves, the method returns before sizing the preview, which also
            // skips the scanFu request.
            String path = getDisplayPath(imageItem);
            if (AppUtils.isEmpty(path)) {
                return;
            }

            // The cropped size is used whenever croppedPath is non-empty, even if getDisplayPath
            // fell back to the uncropped file. Example: with a 1080 px screen and a 1000x2000
            // image, the height is 1080*2000/1000 = 2160; multiplying first keeps integer
            // precision.
            int width = AppUtils.isEmpty(imageItem.croppedPath) ? imageItem.width : imageItem.croppedWidth;
            int height = AppUtils.isEmpty(imageItem.croppedPath) ? imageItem.height : imageItem.croppedHeight;

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(screenWidth, ((screenWidth) * height / width));
            previewImage.setLayoutParams(params);

            // The file's rotation is reduced mod 360 (450 becomes 90) before it is passed to the
            // view.
            int ret = ImageUtils.getRotationDegree(path) % 360;
            Logger.i(TAG, "image.ret : " + ret);
            previewImage.setOrientation(ret);
            previewImage.setImage(ImageSource.uri(path));
            // SCALE_TYPE_START sets the minimum scale so the view is filled, with the image
            // aligned to its start.
            previewImage.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_START);

            // Built the same way as in loadFolderResults: userId is included only for a positive
            // user id.
            String imeiParams = "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(this) + "\"";
            String params2 = app.getCurrentUserId() > 0L
                    ? "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(this) + "\",\"userId\":\"" + app.getCurrentUserId() + "\""
                    : imeiParams;
            String signedHeaders = RequestBuilder.build(this, params2);
            startRequest(resultHandler, "api/new_year_activity/scanFu", signedHeaders);
        }
    }

    /**
     * Does nothing until the text is non-empty and scanFu has passed. Logged-out users get a toast
     * instead of a request. The text is trimmed and JSON-escaped, so "  hi\n" is sent as
     * "recognized":"hi".
     */
    private void requestVerify() {
        String params;
        if (AppUtils.isEmpty(resultText) || !checkPassed) {
            return;
        }
        if (app.isUserLoggedIn()) {
            String imei = DeviceIdHelper.getInstance().getDeviceId(this);
            // the recognized text is written as an escaped JSON string
            params = "\"imei\":\"" + imei + "\",\"userId\":\"" + app.getCurrentUserId() + "\",\"recognized\":" + gson.toJson(resultText.trim());
            String signedHeaders = RequestBuilder.build(this, params);
            startRequest(resultHandler, "api/new_year_activity/verify", signedHeaders);
        } else {
            showToastRes(R.string.new_year_no_login);
        }
    }

    /**
     * Unlike the scanFu parameters, userId is always included here; this request runs only after a
     * verify response with code 1003.
     */
    private void requestAppLaunch() {
        String params;
        String imei = DeviceIdHelper.getInstance().getDeviceId(this);

        params = "\"imei\":\"" + imei + "\",\"userId\":\"" + app.getCurrentUserId() + "\"";
        String signedHeaders = RequestBuilder.build(this, params);
        startRequest(resultHandler, "api/v2.user/appLaunchWithUser", signedHeaders);
    }

    /**
     * A code above 0 marks the check as failed. Zero or below passes and immediately chains into
     * requestVerify. An empty response leaves checkPassed as it was.
     */
    private void processScanFu(final String result) {
        Logger.d(TAG, "check : " + result);
        if (!AppUtils.isEmpty(result)) {
            Type type = new TypeToken<PostMessage>() {
            }.getType();
            PostMessage userInfomation = gson.fromJson(result, type);
            if (userInfomation.getCode() > 0) {
                checkPassed = false;
            } else {
                checkPassed = true;
                requestVerify();
            }
        }
    }

    /**
     * Code 1002 only shows the dialog; 1003 also refreshes the user through appLaunchWithUser.
     * Every other code is ignored.
     */
    private void processVerify(final String result) {
        Logger.d(TAG, "verify : " + result);
        if (!AppUtils.isEmpty(result)) {
            Type type = new TypeToken<PostMessage>() {
            }.getType();
            PostMessage userInfomation = gson.fromJson(result, type);
            if (userInfomation.getCode() == 1002) {
                showNewYearDialog(userInfomation.getCode(), result);
            } else if (userInfomation.getCode() == 1003) {
                showNewYearDialog(userInfomation.getCode(), result);
                requestAppLaunch();
            }
        }
    }

    /**
     * A code above 0 shows the server message. Otherwise the returned user is saved and
     * onUserInfoUpdated is notified.
     */
    private void processAppLaunch(final String result) {
        Logger.d(TAG, "launch : " + result);
        if (!AppUtils.isEmpty(result)) {
            Type type = new TypeToken<UserInfomation>() {
            }.getType();
            UserInfomation userInfomation = gson.fromJson(result, type);
            if (userInfomation.getCode() > 0) {
                showToast(userInfomation.getMessage());
            } else {
                app.saveUserInfo(userInfomation.getValue());
                onUserInfoUpdated();
            }
        }
    }

    /**
     * Removing any earlier fragment with the same tag in the same transaction keeps a single
     * dialog on screen. addToBackStack lets back close it, and show commits the transaction.
     */
    private void showNewYearDialog(int code, String msg) {
        cacheDir = AppUtils.getDateDirPath();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("newYearActivityDialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);

        DialogNewYearActivityFragment newYearActivityDialogFragment =
                DialogNewYearActivityFragment.newInstance(code, msg);
        newYearActivityDialogFragment.show(fragmentTransaction, "newYearActivityDialog");
    }

    /**
     * Works on the scroll view in single mode and on the recycler in folder mode. Sliding in makes
     * the panel visible before animating; sliding out keeps it visible until the animation ends,
     * when the listener sets it to GONE.
     */
    private void updatePreviewPanel() {
        Animation slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_bottom_in);
        Animation slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_bottom_out);

        if (inPreview) {
            if (!AppUtils.isEmpty(resultJson)) {
                previewScroll.setVisibility(View.VISIBLE);
                previewScroll.startAnimation(slideInAnimation);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.startAnimation(slideInAnimation);
            }
        } else {

            if (!AppUtils.isEmpty(resultJson)) {
                previewScroll.startAnimation(slideOutAnimation);
            } else {
                recyclerView.startAnimation(slideOutAnimation);
            }

            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!AppUtils.isEmpty(resultJson)) {
                        previewScroll.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        updatePreviewButton();
    }

    /**
     * The colour and icon mirror inPreview; this is called after every panel change.
     */
    private void updatePreviewButton() {
        if (inPreview) {
            previewButton.setTextColor(getResources().getColor(R.color.colorPrimary_light));
            previewButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.result_bottom_inpreview, 0, 0);
        } else {
            previewButton.setTextColor(getResources().getColor(R.color.text_gray_70));
            previewButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.result_bottom_preview, 0, 0);
        }
    }

    /**
     * Checks that the app is installed, then starts its launcher activity by explicit component in
     * a new task. The catch covers an app that is present but lacks that component, showing the
     * same failure toast.
     */
    private void openWechat() {
        if (!ShareAppChecker.isWechatInstalled(this)) {
            showToast(String.format(getResources().getString(R.string.action_recognize_share_fail),
                    getResources().getString(R.string.action_recognize_share_wechat)));
            return;
        }

        Intent intent = new Intent();
        ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cmp);
        try {
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            showToast(String.format(getResources().getString(R.string.action_recognize_share_fail),
                    getResources().getString(R.string.action_recognize_share_wechat)));
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    private void openWeibo() {
        // Same pattern as openWechat, with a different target package and failure label.
        if (!ShareAppChecker.isWeiboInstalled(this)) {
            showToast(String.format(getResources().getString(R.string.action_recognize_share_fail),
                    getResources().getString(R.string.action_recognize_share_sina)));
            return;
        }

        Intent intent = new Intent();
        ComponentName cmp = new ComponentName("com.sina.weibo", "com.sina.weibo.SplashActivity");
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cmp);
        try {
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            showToast(String.format(getResources().getString(R.string.action_recognize_share_fail),
                    getResources().getString(R.string.action_recognize_share_sina)));
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    private void openQq() {
        // Same pattern as openWechat, with a different target package and failure label.
        if (!ShareAppChecker.isQQInstalled(this)) {
            showToast(String.format(getResources().getString(R.string.action_recognize_share_fail),
                    getResources().getString(R.string.action_recognize_share_qq)));
            return;
        }

        Intent intent = new Intent();
        ComponentName cmp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.SplashActivity");
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(cmp);
        try {
            startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            showToast(String.format(getResources().getString(R.string.action_recognize_share_fail),
                    getResources().getString(R.string.action_recognize_share_qq)));
        }
    }

    /**
     * Prefers path when that file exists, and otherwise falls back to originPath. An empty path
     * returns originPath without checking that it exists.
     */
    private String getImagePath(ImageItem imageItem) {
        if (!AppUtils.isEmpty(imageItem.path)) {
            File file = new File(imageItem.path);
            return file.exists() ? imageItem.path : imageItem.originPath;
        } else {
            return imageItem.originPath;
        }
    }

    /**
     * Order of preference: an existing cropped file, then getImagePath's choice. For example, if
     * the cropped file is gone and path exists, path is returned. The result can still be empty;
     * callers check for that.
     */
    private String getDisplayPath(ImageItem imageItem) {
        if (!AppUtils.isEmpty(imageItem.croppedPath)) {
            File file = new File(imageItem.croppedPath);
            return file.exists() ? imageItem.croppedPath : getImagePath(imageItem);
        } else {
            return getImagePath(imageItem);
        }
    }

    /**
     * On Android Q and later the app cache is used. Before Q, a Downloads subfolder is used when
     * external storage is mounted, and created if missing; otherwise the cache again. The result
     * always ends with a separator.
     */
    private String getExportDirectory() {
        String dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dir = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
        } else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Baimiao");
            if (!file.exists()) {
                file.mkdir();
            }
            dir = file.getAbsolutePath() + File.separator;
        } else {
            dir = MainApplication.getInstance().getCacheDir().getAbsolutePath() + File.separator;
        }
        return dir;
    }

    /**
     * height is the row count; other values leave contentView null. The popup height is 20dp +
     * 36dp*(rows+1), so 4 rows give 200dp and 2 rows give 128dp. Its 160dp width is centred under
     * the anchor via (anchorWidth - 160dp)/2, and it sits 16dp below on N and later or 20dp up
     * before that.
     */
    private void showSharePopup(View anchor, int height) {
        View contentView = null;
        switch (height) {
            case 2:
                contentView = getLayoutInflater().inflate(R.layout.ui_recognize_result_export_pop, container, false);
                contentView.findViewById(R.id.recognize_result_export_doc).setOnClickListener(this);
                contentView.findViewById(R.id.recognize_result_export_txt).setOnClickListener(this);
                break;
            case 4:
                contentView = getLayoutInflater().inflate(R.layout.ui_recognize_result_share_pop, container, false);
                contentView.findViewById(R.id.recognize_result_share_more).setOnClickListener(this);
                contentView.findViewById(R.id.recognize_result_share_wechat).setOnClickListener(this);
                contentView.findViewById(R.id.recognize_result_share_qq).setOnClickListener(this);
                contentView.findViewById(R.id.recognize_result_share_sina).setOnClickListener(this);
                break;

        }
        int popupHeight = AppUtils.dpToPx(this, 20.0F) + AppUtils.dpToPx(this, 36.0F) * (height + 1);
        popupWindow = new PopupWindow(contentView, AppUtils.dpToPx(this, 160.0F), popupHeight);
        int xOffset = (anchor.getWidth() - AppUtils.dpToPx(this, 160.0F)) / 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            popupWindow.showAsDropDown(anchor, xOffset, AppUtils.dpToPx(this, 16.0F));
        } else {
            popupWindow.showAsDropDown(anchor, xOffset, -AppUtils.dpToPx(this, 20.0F));
        }
    }

    /**
     * A fresh layout is inflated each time and the two format items are appended to it. Their tags
     * route through onClick's default branch. The fixed height is 20dp + 36dp*5 = 200dp.
     */
    private void showFolderMorePopup(View anchor) {
        View contentView = getLayoutInflater().inflate(R.layout.actionbar_main_folder_more, container, false);
        LinearLayout more = contentView.findViewById(R.id.folder_more_ll);

        int popupHeight = AppUtils.dpToPx(this, 20.0F) + AppUtils.dpToPx(this, 36.0F) * 5;
        TextView stringBuilderItem = new TextView(this);
        styleMenuItem(stringBuilderItem);
        stringBuilderItem.setText(R.string.recognize_result_format);
        stringBuilderItem.setTag("FORMAT");
        stringBuilderItem.setOnClickListener(this);
        more.addView(stringBuilderItem);

        TextView copyItem = new TextView(this);
        styleMenuItem(copyItem);
        copyItem.setText(R.string.recognize_result_format_no);
        copyItem.setTag("UNFORMAT");
        copyItem.setOnClickListener(this);
        more.addView(copyItem);

        popupWindow = new PopupWindow(contentView, AppUtils.dpToPx(this, 160.0F), popupHeight);
        int xOffset = (anchor.getWidth() - AppUtils.dpToPx(this, 160.0F)) / 2;
        popupWindow.showAsDropDown(anchor, xOffset, 0);
    }

    /**
     * Rows are 36dp tall, the same unit the popup height formulas use.
     */
    private void styleMenuItem(TextView item) {
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 36.0F));
        item.setGravity(Gravity.CENTER);
        item.setTextSize(14);
        item.setMaxLines(1);
        item.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        item.setEllipsize(TextUtils.TruncateAt.END);
        item.setTextColor(getResources().getColor(R.color.black_gray));
        item.setBackgroundResource(R.drawable.bg_actionbar_main_item);
        item.setLayoutParams(params1);
    }

    /**
     * Static accessor; exportListener's log line calls it.
     */
    public static String getTag() {
        return TAG;
    }

    /**
     * Linear scan that returns the first entry whose full image key equals the given key, or null
     * if none matches. historyInfo must already be loaded.
     */
    private RecognizeHistoryItem findHistoryItem(final String path) {
        for (RecognizeHistoryItem item : historyInfo.getItems()) {
            if (item.getFull_image_key().equals(path)) {
                return item;
            }
        }
        return null;
    }
}
