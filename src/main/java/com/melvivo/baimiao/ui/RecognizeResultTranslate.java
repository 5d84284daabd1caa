/*
 * An Android activity that shows recognized or shared text in an editable box, lets the user pick
 * source and target languages and translates the text through a remote endpoint. A tap on the
 * translate button runs startTranslate, which checks quota and length, resets the page state and
 * posts MSG_TRANSLATE to the handler; the handler calls requestTranslate, and the server reply
 * comes back as message 1 and is sent to processTranslate and appendTranslateResult. After the
 * last page the activity calls the recognize endpoint, and processRecognizeInfo stores the
 * returned user counters. Language choices are saved to preferences, and updateLanguageViews turns
 * them into the API codes that every request reads.
 */
package com.melvivo.baimiao.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.MainActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.RecognizeInfo;
import com.melvivo.baimiao.domain.TranslateResult;
import com.melvivo.baimiao.domain.TranslateResultInfo;
import com.melvivo.baimiao.domain.UserInfo;
import com.melvivo.baimiao.service.BaseService;
import com.melvivo.baimiao.widget.SquareImageView;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.HashUtils;
import unnamed.Logger;
import unnamed.PrefsHelper;
import unnamed.RequestBuilder;
import unnamed.TranslateConfig;

public class RecognizeResultTranslate extends BaseActivity implements View.OnClickListener {

    /**
     * Used as the log tag and as the key this activity registers with BaseService in onCreate.
     */
    public static final String TAG = RecognizeResultTranslate.class.getSimpleName();

    /**
     * Supported translate languages.
     */
    public enum Language {
        /**
         * The order of these constants is the order of the popup menu items. The stored preference
         * value is name(), so renaming a constant makes a saved choice fall back through
         * parseOrDefault.
         */
        AUTO, ZH, EN, JP, KOR, FRA, SPA, ARA, RU, DE, PT, IT, CHT, VIE, WYW;

        /**
         * Matches a stored language name to the enum, falling back to EN.
         */
        public static Language parseOrDefault(String raw) {
            // valueOf throws for a null or unknown name, and both cases land in the catch. For
            // example "XX" gives EN, even when the source language is being restored.
            try {
                return Language.valueOf(raw);
            } catch (Exception ignored) {
                return EN;
            }
        }
    }

    /**
     * These views are bound in onCreate. languagePopup stays null until the first menu is shown,
     * which is why every use checks it for null first.
     */
    public SquareImageView copySourceButton;
    public SquareImageView copyTargetButton;
    public TextView sourceLangView;
    public TextView targetLangView;
    public Button translateButton;
    public ViewGroup container;
    public EditText sourceEdit;
    public EditText targetEdit;
    public PopupWindow languagePopup;

    /**
     * Kept apart from what 1, which the handler reads as a server response.
     */
    public static final int MSG_TRANSLATE = 1001;
    /**
     * Set by whichever language button opened the menu. The default branch of onClick reads it to
     * decide whether a picked item replaces the source or the target.
     */
    public boolean pickingSource = true;
    public boolean fromShortcut = false;

    /**
     * Replaced from preferences in onCreate, so these initial values only last until then.
     */
    public Language sourceLang = Language.AUTO;
    public Language targetLang = Language.EN;

    /**
     * API language codes derived by updateLanguageViews and sent as "from" and "to". They stay in
     * step with the enums only if updateLanguageViews runs after each change.
     */
    public String sourceCode = "auto";
    public String targetCode = "en";
    /**
     * The text and codes of the last successful translation, written only in processTranslate.
     * startTranslate skips the request when the text and both codes all match them.
     */
    public String lastSourceCode = "";
    public String lastTargetCode = "";
    public String sourceText = "";
    public String lastSourceText = "";
    public String recognizedText;
    /**
     * Page counters. startTranslate sets both to 1, so appendTranslateResult finishes after the
     * first reply.
     */
    public int totalChunks = 0;
    public int currentChunk = 0;
    /**
     * Collects the translated pages and is cleared at the start of each run.
     */
    public String translatedText = "";

    /**
     * Final and created with the activity, so every request posts its result to the same handler.
     */
    public final TranslateHandler handler = new TranslateHandler(this);

    /**
     * Validates quota and starts translation.
     */
    private void startTranslate() {
        // Written back into both one-shot preference flags to clear them.
        Boolean cleared = false;
        // A one-shot flag. While it is set, the remaining-quota gate below is skipped, and it is
        // cleared after that gate.
        boolean consumeRecognize = PrefsHelper.getBoolean("tool_share_to_add_recognize_add_one", false);

        // The gate applies only when user info exists, the remaining translate count is not -100
        // and is zero or less, and the one-shot flag is unset.
        if (app.getUserInfo() != null
                && app.getUserInfo().getRecognize().getRemainTranslate() != -100
                && app.getUserInfo().getRecognize().getRemainTranslate() <= 0
                && !consumeRecognize) {
            // getBytes uses the platform charset, UTF-8 on Android. So 400 Chinese characters are
            // 1200 bytes and pass the 1000 check, while 400 ASCII characters are 400 bytes and get
            // the 110003 broadcast.
            if (app.getUserInfo().getRecognize().getRecognizeTranslateAll() != 0
                    || sourceText.getBytes().length <= 1000) {
                Intent i = new Intent();
                i.setAction("com.melvivo.baimiao.logindialog.vip");
                i.putExtra("type", 110003);
                sendBroadcast(i);
                return;
            }
            // Long text with no full-translate right needs the one-off translate flag; without it
            // the 110004 broadcast is sent instead.
            if (!PrefsHelper.getBoolean("tool_share_to_add_trans_add_one", false)) {
                Intent i = new Intent();
                i.setAction("com.melvivo.baimiao.logindialog.vip");
                i.putExtra("type", 110004);
                sendBroadcast(i);
                return;
            }
            // Uses up the one-off flag so that it covers only this run.
            PrefsHelper.put("tool_share_to_add_trans_add_one", cleared);
        }

        // Reached by every run that gets past the first gate, so the recognize flag is always
        // cleared here.
        PrefsHelper.put("tool_share_to_add_recognize_add_one", cleared);
        // From this line on, the checks measure the text currently in the edit box.
        sourceText = sourceEdit.getText().toString();

        // This gate does not look at the remaining quota. Any text over 1000 bytes without the
        // full-translate right needs the one-off flag.
        if (app.getUserInfo() != null
                && app.getUserInfo().getRecognize().getRecognizeTranslateAll() == 0
                && sourceText.getBytes().length > 1000) {
            if (!PrefsHelper.getBoolean("tool_share_to_add_trans_add_one", false)) {
                Intent i = new Intent();
                i.setAction("com.melvivo.baimiao.logindialog.vip");
                i.putExtra("type", 110004);
                sendBroadcast(i);
                return;
            }
            PrefsHelper.put("tool_share_to_add_trans_add_one", cleared);
        }

        // A hard limit per request. The dialog's handler does nothing, so either button only
        // closes the dialog and no request is sent.
        if (sourceText.getBytes().length > 2000) {
            ClickUtils.showDialog(this, getResources().getString(R.string.dialog_tip_warning),
                    getResources().getString(R.string.translate_limit_once),
                    null, 1, getResources().getString(R.string.knew),
                    getResources().getString(R.string.cancel), null,
                    new Handler() {
                        @Override
                        public void dispatchMessage(Message msg) {
                        }
                    });
            return;
        }

        // Empty text stops here, after the byte gates. It can never reach the request.
        if (TextUtils.isEmpty(sourceText)) {
            return;
        }

        // Repeats a finished translation only if the text or either language code changed. A blank
        // lastSourceText, as after a failed run, always lets the request go.
        if (!AppUtils.isBlank(lastSourceText)
                && lastSourceText.equals(sourceText)
                && sourceCode.equals(lastSourceCode)
                && targetCode.equals(lastTargetCode)) {
            return;
        }

        showLoading();
        currentChunk = 1;
        totalChunks = 1;
        // Cleared so that, if this run fails, the next tap is not taken for a duplicate.
        lastSourceText = "";
        translatedText = "";
        targetEdit.setText("");
        // The request is started from the handler's message loop rather than called directly here.
        handler.sendEmptyMessage(MSG_TRANSLATE);
    }

    /**
     * Handles request results and translate steps for the activity.
     */
    public static class TranslateHandler extends Handler {
        /**
         * A weak reference, so queued messages do not keep a finished activity alive. Messages
         * that arrive after it has been collected are dropped.
         */
        public final WeakReference<RecognizeResultTranslate> activityRef;

        public TranslateHandler(RecognizeResultTranslate activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RecognizeResultTranslate activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // A server response. The "method" extra picks the parser, and replies from any
                // other endpoint are ignored.
                case 1:
                    String method = msg.getData().getString("method", "");
                    String data = msg.getData().getString("data");
                    if (method.equals("api/recognize/recognize")) {
                        dispatchRecognizeResult(activity, data);
                    } else if (method.equals("api/v2.recognize/translate")) {
                        dispatchTranslateResult(activity, data);
                    }
                    break;
                case MSG_TRANSLATE:
                    startTranslateChunk(activity);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the request payload and sends it to the translate endpoint.
     */
    private void requestTranslate() {
        // The map also holds appid, salt and sign, but only from, to and q go into the request
        // body.
        Map<String, String> map1 = buildTranslateParams(sourceText);
        // Builds a bare JSON member list without braces, which is passed to RequestBuilder.build.
        // q is written as an escaped JSON string.
        String content = "\"userId\":\"" + app.getCurrentUserId() + "\"" + ","
                + "\"from\":\"" + map1.get("from") + "\"" + ","
                + "\"to\":\"" + map1.get("to") + "\"" + ","
                + "\"q\":" + new Gson().toJson(map1.get("q"));
        startRequest(handler, "api/v2.recognize/translate",
                RequestBuilder.build(this, content));
    }

    /**
     * Sends the current text to the remote translation endpoint.
     */
    public static void startTranslateChunk(RecognizeResultTranslate activity) {
        // Static so the handler can reach the instance method through its weak reference.
        activity.requestTranslate();
    }

    /**
     * Handles the recognize endpoint response.
     */
    public static void dispatchRecognizeResult(RecognizeResultTranslate activity, String data) {
        activity.processRecognizeInfo(data);
    }

    /**
     * Handles the translate endpoint response.
     */
    public static void dispatchTranslateResult(RecognizeResultTranslate activity, String data) {
        activity.processTranslate(data);
    }

    private Map<String, String> buildTranslateParams(String q) {
        Map<String, String> params = new HashMap<>();
        try {
            // Re-decodes the bytes from the platform charset as UTF-8. The exception is only
            // thrown for an unsupported charset name, and then the map is returned holding
            // whatever was put before it.
            String sQ = new String(q.getBytes(), "utf-8");
            params.put("q", sQ);
            params.put("from", sourceCode);
            params.put("to", targetCode);
            params.put("appid", TranslateConfig.TRANSLATE_APP_ID);
            // Whole seconds since the epoch, so two requests in the same second get the same salt.
            String salt = String.valueOf(System.currentTimeMillis() / 1000);
            params.put("salt", salt);
            // The signature is the hash of appid, text, salt and secret joined in that order
            // without separators. Changing the order changes the sign.
            String src = TranslateConfig.TRANSLATE_APP_ID + sQ + salt + TranslateConfig.TRANSLATE_SECRET;
            params.put("sign", HashUtils.hash(src));

        } catch (UnsupportedEncodingException e) {
            Logger.logException(e);
        }
        return params;
    }

    /**
     * Parses recognize API response.
     */
    private void processRecognizeInfo(String data) {
        // The reply to the usage report sent by appendTranslateResult.
        Logger.log(TAG, "recognize : " + data);

        if (AppUtils.isBlank(data)) {
            return;
        }

        java.lang.reflect.Type typeToken = new TypeToken<RecognizeInfo>() {
        }.getType();
        Gson gson = new Gson();
        RecognizeInfo info = gson.fromJson(data, typeToken);

        // A positive code is an error reply. It is dropped without telling the user, and the
        // stored counters stay as they were.
        if (info.getCode() > 0) {
            return;
        }
        UserInfo userInfo = app.getUserInfo();
        // Replaces the user's recognize counters with the server's values, which is what the quota
        // gate in startTranslate reads. Skipped when no user info is stored.
        if (userInfo == null) {
            return;
        }
        userInfo.setRecognize(info.getValue());
        app.saveUserInfo(userInfo);
    }

    /**
     * Parses one translate page and appends the output.
     */
    private void processTranslate(String data) {
        Logger.log(TAG, "processingDataTranslate : " + data);

        if (AppUtils.isBlank(data)) {
            return;
        }

        java.lang.reflect.Type typeToken = new TypeToken<TranslateResultInfo>() {
        }.getType();
        Gson gson = new Gson();
        TranslateResultInfo resp = gson.fromJson(data, typeToken);
        // A positive top-level code ends the run: the loading view is closed, then 403403 shows
        // the server message in a dialog and any other code shows it as a toast.
        if (resp.getCode() > 0) {
            dismissLoadingDialog();
            if (resp.getCode() == 403403) {
                ClickUtils.showDialog(this, getResources().getString(R.string.dialog_tip_warning),
                        resp.getMessage(),
                        null, 1, getResources().getString(R.string.knew),
                        getResources().getString(R.string.cancel), null,
                        new Handler() {
                            @Override
                            public void dispatchMessage(Message msg) {
                            }
                        });
            } else {
                showToast(resp.getMessage());
            }
            return;
        }

        TranslateResult value = resp.getValue();
        // A missing payload or a positive error_code from the translation service gives a generic
        // error toast. The last-* fields are left unchanged, so a retry is not skipped.
        if (value == null || value.getError_code() > 0) {
            dismissLoadingDialog();
            showToastRes(R.string.translate_error);
            return;
        }

        // Recorded before the output is appended, so the duplicate check in startTranslate only
        // matches runs that got a valid reply.
        lastSourceText = sourceText;
        lastSourceCode = sourceCode;
        lastTargetCode = targetCode;
        appendTranslateResult(value);
    }

    @Override
    public void initActionBar() {
        super.initActionBar();
        // Shows the up arrow; onOptionsItemSelected handles its tap.
        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowCustomEnabled(false);
        getActionBarCompat().setTitle(R.string.recognize_result_translate);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the language popup is open, any touch on the activity window closes it and is
        // consumed. Buttons under the finger do not fire for that touch.
        if (languagePopup != null && languagePopup.isShowing()) {
            languagePopup.dismiss();
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open language popup.
        if (languagePopup != null && languagePopup.isShowing()) {
            languagePopup.dismiss();
        } else {
            super.onBackPressed();
            // When opened from the shortcut, the main screen is brought forward. CLEAR_TOP with
            // SINGLE_TOP reuses an existing instance instead of stacking a new one.
            if (fromShortcut) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Taps that come too quickly are dropped before any action.
        if (ClickUtils.isFastClick()) {
            return;
        }
        switch (viewId) {
            // This id is matched only so that it does nothing.
            case R.id.control_preview:
                break;
            case R.id.control_translate:
                startTranslate();
                break;
            case R.id.control_translate_from:
                pickingSource = true;
                showLanguageMenu(view);
                break;
            case R.id.control_translate_to:
                pickingSource = false;
                showLanguageMenu(view);
                break;
            case R.id.control_copy_translate_from:
                copyText(sourceEdit.getText().toString());
                showToastRes(R.string.action_recognize_result_copy);
                break;
            case R.id.control_copy_translate_to:
                copyText(targetEdit.getText().toString());
                showToastRes(R.string.action_recognize_result_copy);
                break;
            default:
                // Popup items are plain TextViews with no id match, and their tag holds the
                // Language. The choice is saved at once, so onCreate restores it next time.
                if (view instanceof TextView) {
                    if (languagePopup != null && languagePopup.isShowing()) {
                        languagePopup.dismiss();
                    }

                    Language selectLanguage = (Language) view.getTag();
                    if (pickingSource) {
                        sourceLang = selectLanguage;
                        PrefsHelper.putString("tool_share_translate_from", sourceLang.name());
                    } else {
                        targetLang = selectLanguage;
                        PrefsHelper.putString("tool_share_translate_to", targetLang.name());
                    }
                    // Refreshes both labels and codes, so the next translation uses the new pair.
                    updateLanguageViews();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        pendingRefresh = true;
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);
        setContentView(R.layout.activity_recognize_result_translate);

        container = findViewById(R.id.container);
        sourceLangView = findViewById(R.id.control_translate_from);
        targetLangView = findViewById(R.id.control_translate_to);
        sourceEdit = findViewById(R.id.iv_result_from);
        targetEdit = findViewById(R.id.iv_result_to);
        copySourceButton = findViewById(R.id.control_copy_translate_from);
        copyTargetButton = findViewById(R.id.control_copy_translate_to);
        translateButton = findViewById(R.id.control_translate);

        sourceLangView.setOnClickListener(this);
        targetLangView.setOnClickListener(this);
        copySourceButton.setOnClickListener(this);
        copyTargetButton.setOnClickListener(this);
        translateButton.setOnClickListener(this);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Because && binds tighter than ||, the extra "recognizeResultText" is used unless the
        // action is SEND or VIEW and a type is present. SEND with "text/plain" reads EXTRA_TEXT,
        // while SEND with "image/png" leaves recognizedText null and the box empty.
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_VIEW.equals(action) || type == null) {
            recognizedText = getIntent().getStringExtra("recognizeResultText");
        } else if (type.startsWith("text/")) {
            recognizedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        }

        // Only sets the flag that onBackPressed reads; it does not change which text is loaded.
        if ("com.melvivo.baimiao.shortcut.TRANSLATE".equals(getIntent().getAction())) {
            fromShortcut = true;
        }

        if (!AppUtils.isBlank(recognizedText)) {
            sourceEdit.setText(recognizedText);
        }

        // Defaults are AUTO and EN when nothing is stored. A stored name that no longer matches a
        // constant becomes EN.
        sourceLang = Language.parseOrDefault(
                PrefsHelper.getString("tool_share_translate_from", Language.AUTO.name()));
        targetLang = Language.parseOrDefault(
                PrefsHelper.getString("tool_share_translate_to", Language.EN.name()));
        // Must run after both enums are restored. Otherwise sourceCode and targetCode keep their
        // field defaults.
        updateLanguageViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key while the popup is open, so the activity is not closed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (languagePopup != null && languagePopup.isShowing()) {
                languagePopup.dismiss();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (languagePopup != null && languagePopup.isShowing()) {
            languagePopup.dismiss();
            return true;
        }
        // Calls the base class's onBackPressed directly, so the override in this class and its
        // shortcut navigation do not run for the up arrow.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates language buttons and resolves translate API language codes.
     */
    private void updateLanguageViews() {
        // Each constant has a case, so the default branch is never taken. Every case sets the
        // label and the API code together.
        switch (sourceLang) {
            case AUTO:
                sourceLangView.setText(R.string.result_translate_language_auto);
                sourceCode = "auto";
                break;
            case ZH:
                sourceLangView.setText(R.string.result_translate_language_zh);
                sourceCode = "zh";
                break;
            case EN:
                sourceLangView.setText(R.string.result_translate_language_en);
                sourceCode = "en";
                break;
            case JP:
                sourceLangView.setText(R.string.result_translate_language_jp);
                sourceCode = "jp";
                break;
            case KOR:
                sourceLangView.setText(R.string.result_translate_language_kor);
                sourceCode = "kor";
                break;
            case FRA:
                sourceLangView.setText(R.string.result_translate_language_fra);
                sourceCode = "fra";
                break;
            case SPA:
                sourceLangView.setText(R.string.result_translate_language_spa);
                sourceCode = "spa";
                break;
            case ARA:
                sourceLangView.setText(R.string.result_translate_language_ara);
                sourceCode = "ara";
                break;
            case RU:
                sourceLangView.setText(R.string.result_translate_language_ru);
                sourceCode = "ru";
                break;
            case DE:
                sourceLangView.setText(R.string.result_translate_language_de);
                sourceCode = "de";
                break;
            case PT:
                sourceLangView.setText(R.string.result_translate_language_pt);
                sourceCode = "pt";
                break;
            case IT:
                sourceLangView.setText(R.string.result_translate_language_it);
                sourceCode = "it";
                break;
            case CHT:
                sourceLangView.setText(R.string.result_translate_language_cht);
                sourceCode = "cht";
                break;
            case VIE:
                sourceLangView.setText(R.string.result_translate_language_vie);
                sourceCode = "vie";
                break;
            case WYW:
                sourceLangView.setText(R.string.result_translate_language_wyw);
                sourceCode = "wyw";
                break;
            default:
                break;
        }

        // Same mapping for the target. AUTO is kept here too, because the target menu also lists
        // it.
        switch (targetLang) {
            case AUTO:
                targetLangView.setText(R.string.result_translate_language_auto);
                targetCode = "auto";
                break;
            case ZH:
                targetLangView.setText(R.string.result_translate_language_zh);
                targetCode = "zh";
                break;
            case EN:
                targetLangView.setText(R.string.result_translate_language_en);
                targetCode = "en";
                break;
            case JP:
                targetLangView.setText(R.string.result_translate_language_jp);
                targetCode = "jp";
                break;
            case KOR:
                targetLangView.setText(R.string.result_translate_language_kor);
                targetCode = "kor";
                break;
            case FRA:
                targetLangView.setText(R.string.result_translate_language_fra);
                targetCode = "fra";
                break;
            case SPA:
                targetLangView.setText(R.string.result_translate_language_spa);
                targetCode = "spa";
                break;
            case ARA:
                targetLangView.setText(R.string.result_translate_language_ara);
                targetCode = "ara";
                break;
            case RU:
                targetLangView.setText(R.string.result_translate_language_ru);
                targetCode = "ru";
                break;
            case DE:
                targetLangView.setText(R.string.result_translate_language_de);
                targetCode = "de";
                break;
            case PT:
                targetLangView.setText(R.string.result_translate_language_pt);
                targetCode = "pt";
                break;
            case IT:
                targetLangView.setText(R.string.result_translate_language_it);
                targetCode = "it";
                break;
            case CHT:
                targetLangView.setText(R.string.result_translate_language_cht);
                targetCode = "cht";
                break;
            case VIE:
                targetLangView.setText(R.string.result_translate_language_vie);
                targetCode = "vie";
                break;
            case WYW:
                targetLangView.setText(R.string.result_translate_language_wyw);
                targetCode = "wyw";
                break;
            default:
                break;
        }
    }

    /**
     * Maps a language enum to the shown label.
     */
    private int getLanguageLabelRes(Language language) {
        // EN has no case of its own and reaches its label through default. Any constant without a
        // case would be shown as English.
        switch (language) {
            case AUTO:
                return R.string.result_translate_language_auto;
            case ZH:
                return R.string.result_translate_language_zh;
            case JP:
                return R.string.result_translate_language_jp;
            case KOR:
                return R.string.result_translate_language_kor;
            case FRA:
                return R.string.result_translate_language_fra;
            case SPA:
                return R.string.result_translate_language_spa;
            case ARA:
                return R.string.result_translate_language_ara;
            case RU:
                return R.string.result_translate_language_ru;
            case DE:
                return R.string.result_translate_language_de;
            case PT:
                return R.string.result_translate_language_pt;
            case IT:
                return R.string.result_translate_language_it;
            case CHT:
                return R.string.result_translate_language_cht;
            case VIE:
                return R.string.result_translate_language_vie;
            case WYW:
                return R.string.result_translate_language_wyw;
            default:
                return R.string.result_translate_language_en;
        }
    }

    /**
     * Appends one translate page and displays the output when all pages arrive.
     */
    private void appendTranslateResult(TranslateResult value) {
        // Each segment's dst is followed by a blank line. For example, segments "A" and "B" give
        // "A\n\nB\n\n", added to translatedText.
        StringBuffer translate = new StringBuffer();

        for (TranslateResult.TransResult result : value.getTrans_result()) {
            translate.append(result.getDst());
            translate.append("\n\n");
        }

        translatedText += translate.toString();

        // On the last page the whole text is shown, then usage is reported to the recognize
        // endpoint. Its reply refreshes the counters that startTranslate checks.
        if (currentChunk == totalChunks) {
            dismissLoadingDialog();
            targetEdit.setText(translatedText);
            String content = "\"userId\":\"" + app.getCurrentUserId() + "\", "
                    + "\"recognizeType\":\"" + "translate" + "\"";
            startRequest(handler, "api/recognize/recognize",
                    RequestBuilder.build(this, content));

        } else {
            // Posts another page request. requestTranslate sends the whole sourceText again each
            // time.
            currentChunk++;
            handler.sendEmptyMessage(MSG_TRANSLATE);
        }
    }

    /**
     * Shows the translate language selector below the language button.
     */
    private void showLanguageMenu(View view) {
        LayoutInflater inflater = getLayoutInflater();
        View popView = inflater.inflate(R.layout.actionbar_main_folder_more, container, false);
        LinearLayout foldMoreLayout = popView.findViewById(R.id.folder_more_ll);

        // Item height matches the 36dp set in styleMenuItem; both values must change together for
        // the popup height to fit.
        int topPadding = AppUtils.dpToPx(this, 20.0F);
        int itemHeight = AppUtils.dpToPx(this, 36.0F);
        int count;

        if (pickingSource) {
            // For the source menu count is 15 + 1 = 16, and for the target menu 15 - 1 + 1 = 15.
            // Both are above 5, so the height is always 20 + 36 × 5 = 200dp.
            count = Language.values().length + 1;
        } else {
            count = Language.values().length - 1 + 1;
        }

        int popHeight = topPadding + itemHeight * Math.min(count, 5);
        fillLanguageMenu(foldMoreLayout);
        // A new popup is built on each open and replaces the old reference. The dismiss checks
        // only reach the latest one.
        languagePopup = new PopupWindow(popView, AppUtils.dpToPx(this, 160.0F), popHeight);
        // Centers the 160dp popup under the button. A 100dp button gives an offset of -30dp, which
        // shifts the popup left.
        int xOffset = (view.getWidth() - AppUtils.dpToPx(this, 160.0F)) / 2;
        languagePopup.showAsDropDown(view, xOffset, 0);
    }

    /**
     * Fills the source/target language menu.
     */
    private void fillLanguageMenu(LinearLayout parent) {
        // Adds one item per constant, AUTO included, for both menus. Each item carries its
        // Language as the tag and uses this activity as its click listener, which sends taps to
        // the default branch of onClick.
        for (Language language : Language.values()) {
            TextView textView = new TextView(this);
            if (pickingSource && language == Language.AUTO) {
                styleMenuItem(textView);
                textView.setText(R.string.result_translate_language_auto);
                textView.setTag(language);
                textView.setOnClickListener(this);
                parent.addView(textView);
            } else {
                styleMenuItem(textView);
                textView.setText(getLanguageLabelRes(language));
                textView.setTag(language);
                textView.setOnClickListener(this);
                parent.addView(textView);
            }
        }
    }

    /**
     * Applies the shared visual style to a language menu item.
     */
    private void styleMenuItem(TextView textView) {
        // The fixed 36dp height matches itemHeight in showLanguageMenu.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                AppUtils.dpToPx(this, 36.0F));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(14.0f);
        textView.setMaxLines(1);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        // Single line, ellipsized at the end, so long labels do not change the row height.
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(getResources().getColor(R.color.black_gray));
        textView.setBackgroundResource(R.drawable.bg_actionbar_main_item);
        textView.setLayoutParams(layoutParams);
    }
}
