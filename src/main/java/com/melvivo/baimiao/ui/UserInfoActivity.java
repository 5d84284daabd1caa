/*
 * Lets the signed-in user edit avatar, nickname, gender and birthday, and manage the mobile, email
 * and WeChat bindings. On each resume onUserInfoUpdated copies the stored user info into the
 * views, and the per-field changed flags keep local edits from being overwritten. A nickname,
 * gender or birthday edit reveals the save menu item, which sends all profile fields to
 * setUserInfo. A picked avatar goes through four steps: an STS credential request, an upload to
 * object storage, a setUserAvatar request, then a refresh. Every network reply reaches
 * UserInfoHandler, which picks the process method by endpoint name; the profile, avatar and unbind
 * replies save the returned user info and refresh the page on success.
 */
package com.melvivo.baimiao.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.AliyunOssStsInfo;
import com.melvivo.baimiao.domain.GenderInfo;
import com.melvivo.baimiao.domain.PostMessage;
import com.melvivo.baimiao.domain.UserBind;
import com.melvivo.baimiao.domain.UserInfomation;
import cc.prirelia.camera.imageLoader.Glide4ImageLoader;
import com.melvivo.baimiao.service.BaseService;
import com.melvivo.baimiao.widget.CircleProgress;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.ApiRequest;
import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.ConfirmDialog;
import unnamed.SmsCountDownTimer;
import unnamed.ImagePicker;
import unnamed.Logger;
import unnamed.OnOptionsSelectChangeListener;
import unnamed.OnOptionsSelectListener;
import unnamed.OnTimeSelectChangeListener;
import unnamed.OnTimeSelectListener;
import unnamed.OptionsPicker;
import unnamed.OptionsPickerBuilder;
import unnamed.RequestBuilder;
import unnamed.TimePicker;
import unnamed.TimePickerBuilder;

/**
 * 个人信息编辑页面
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used both as the log tag and as the name passed to BaseService.register in onCreate.
     */
    public final static String TAG = UserInfoActivity.class.getSimpleName();
    /**
     * Used as the handler message code whose handling hides the soft keyboard; the unbind and
     * code-sending methods post it 100 ms after they start.
     */
    public final static int REQUEST_HIDE_LOADING = 1001;
    /**
     * Request code for the RegisterActivity bind screens; any result with it triggers a refresh
     * from the stored user info, whatever the result code.
     */
    public final static int REQUEST_CODE_BIND = 1002;
    public SimpleDraweeView avatarView;
    public CircleProgress avatarProgress;
    public EditText nicknameEdit;
    public TextView genderView;
    public OptionsPicker genderPicker;
    public TextView birthdayView;
    public TimePicker birthdayPicker;
    public TextView mobileView;
    public TextView emailView;
    public TextView weChatView;
    public TextView deviceLoginView;
    /**
     * Holds the server avatar URL after each refresh, or the uploaded object's URL after a
     * successful upload; submitUserInfo sends it only when it is non-empty.
     */
    public String avatarUrl;
    public String editedNickname;
    /**
     * Gender in the stored form that AppUtils.convertGender returns for a label when its second
     * argument is false; the gender picker compares against this value.
     */
    public String gender;
    /**
     * Birthday as whole seconds since the epoch, as held in user info; the picker writes
     * date.getTime() / 1000 here.
     */
    public int birthday;
    public ImagePicker imagePicker;
    /**
     * Kept from onCreateOptionsMenu so showSaveMenu can reach the save item; until the menu exists
     * it is null, and showSaveMenu then does nothing.
     */
    public Menu optionsMenu;
    /**
     * Once one of these flags is true, refreshes stop overwriting that field with the server
     * value. Only a failed avatar upload sets avatarChanged back to false.
     */
    public boolean avatarChanged = false;
    public boolean nicknameChanged = false;
    public boolean genderChanged = false;
    public boolean birthdayChanged = false;
    public AccessibilityManager accessibilityManager;
    public String mobile;
    public String email;
    /**
     * Last parsed STS response; createOssClient reads its credentials, so it must be set before
     * uploadAvatar runs.
     */
    public AliyunOssStsInfo stsInfo;
    /**
     * Object key of the current upload, built in uploadAvatar and reused in the success callback
     * to form avatarUrl.
     */
    public String ossPath;
    /**
     * Set from the picked image path before the STS request starts; uploadAvatar reads it once the
     * credentials arrive.
     */
    public String localAvatarPath;
    /**
     * A null value means WeChat is not bound; onClick and the refresh both branch on this.
     */
    public UserBind weChatBind;
    /**
     * onActivityResult acts on this request code only together with result code 1004.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 1003;
    /**
     * Both unbind dialogs inflate the same layout and overwrite this field and sendCodeButton, so
     * both refer to the most recently opened dialog.
     */
    public EditText mobileCodeEdit;
    /**
     * The only reference to the running countdown; it is replaced each time a code is sent, and
     * onDestroy and the dialog cancel buttons stop it through this field.
     */
    public SmsCountDownTimer countDownTimer;
    public Button sendCodeButton;
    /**
     * Holds the unbind dialog whose accept button was pressed; processUserInfo dismisses and
     * clears it after a successful reply, so a rejected code leaves the dialog open for another
     * try.
     */
    private DialogInterface unbindDialog;
    /**
     * Passed to every startRequest call; its handleMessage routes the replies back into this
     * activity.
     */
    public final UserInfoHandler handler = new UserInfoHandler(this);

    public static String getTag() {
        return TAG;
    }

    /**
     * Shows the up arrow, which onOptionsItemSelected handles as back, and hides the title text.
     */
    @Override
    public void initActionBar() {
        super.initActionBar();
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowHomeEnabled(true);
        getActionBarCompat().setDisplayShowTitleEnabled(false);
        getActionBarCompat().setTitle(R.string.user_info_title);
    }

    /**
     * Called from onResume, after a bind screen returns and after each successful save or unbind.
     * A field whose changed flag is set keeps the user's edit, while the avatar URL, mobile, email
     * and WeChat binding are always reloaded. If no user is logged in, the page closes at once.
     */
    @Override
    public void onUserInfoUpdated() {
        super.onUserInfoUpdated();

        if (!app.isUserLoggedIn()) {
            finish();
            return;
        }

        // avatarUrl is reloaded even while avatarChanged is true, so it follows the stored info
        // until an upload succeeds.
        avatarUrl = app.getUserInfo().getLargeAvatar();
        if (!this.avatarChanged) {
            if (AppUtils.isEmpty(app.getUserInfo().getLargeAvatar())) {
                avatarView.setImageResource(R.drawable.ic_launcher_round);
            } else {
                Uri largeAvatarUri = Uri.parse(this.avatarUrl);
                avatarView.setImageURI(largeAvatarUri);
            }
        }
        // The watcher is detached around setText so this programmatic change neither sets
        // nicknameChanged nor shows the save item.
        if (!nicknameChanged) {
            this.editedNickname = app.getUserInfo().getNickname();
            nicknameEdit.removeTextChangedListener(nicknameWatcher);
            nicknameEdit.setText(this.editedNickname);
            nicknameEdit.addTextChangedListener(nicknameWatcher);
            nicknameEdit.setContentDescription(String.format(getString(R.string.talkback_user_info_nickname_tip), this.editedNickname));
        }
        if (!genderChanged) {
            this.gender = app.getUserInfo().getGender();
            genderView.setText(AppUtils.convertGender(this.gender, true));
            genderView.setContentDescription(String.format(getString(R.string.talkback_user_info_gender_tip), AppUtils.convertGender(this.gender, true)));
        }
        if (!birthdayChanged) {
            // AppUtils.formatDate receives the raw seconds value here, unlike this class's own
            // formatDate, which takes a Date.
            this.birthday = app.getUserInfo().getBirthday();
            birthdayView.setText(AppUtils.formatDate(birthday));
            birthdayView.setContentDescription(String.format(getString(R.string.talkback_user_info_birthday_tip), AppUtils.formatDate(birthday)));
        }

        this.mobile = app.getUserInfo().getVerifiedMobile();

        // The number is shown masked through AppUtils.maskPhone, and the same masked form goes
        // into the content description.
        if (AppUtils.isPhoneNumber(mobile)) {
            mobileView.setText(AppUtils.maskPhone(mobile));
            mobileView.setContentDescription(String.format(getString(R.string.user_info_bind_ok), getString(R.string.user_info_bind_mobile_tip) + " " + AppUtils.maskPhone(mobile)));
        } else {
            mobileView.setText(R.string.user_info_bind_not);
            mobileView.setContentDescription(String.format(getString(R.string.talkback_user_info_bind_not), getString(R.string.user_info_bind_mobile_tip)));
        }

        this.email = app.getUserInfo().getEmail();

        if (AppUtils.isEmail(email)) {
            emailView.setText(email);
            emailView.setContentDescription(String.format(getString(R.string.user_info_bind_ok), getString(R.string.user_info_bind_email_tip) + " " + email));
        } else {
            emailView.setText(R.string.user_info_bind_not);
            emailView.setContentDescription(String.format(getString(R.string.talkback_user_info_bind_not), getString(R.string.user_info_bind_email_tip)));
        }

        this.weChatBind = app.getUserInfo().getWeChatBind();

        // A blank username is replaced with an empty string, so the format calls still receive an
        // argument.
        if (weChatBind != null) {
            weChatView.setText(AppUtils.isEmpty(weChatBind.getUsername()) ? getString(R.string.user_info_bind_ok) : weChatBind.getUsername());
            weChatView.setText(String.format(getString(R.string.user_info_bind_ok), AppUtils.isEmpty(weChatBind.getUsername()) ? "" : weChatBind.getUsername()));
            weChatView.setContentDescription(String.format(getString(R.string.user_info_bind_ok), getString(R.string.user_info_bind_wechat_tip) + " " + (AppUtils.isEmpty(weChatBind.getUsername()) ? "" : weChatBind.getUsername())));
        } else {
            weChatView.setText(R.string.user_info_bind_not);
            weChatView.setContentDescription(String.format(getString(R.string.talkback_user_info_bind_not), getString(R.string.user_info_bind_wechat_tip)));
        }
    }

    /**
     * Bind screens refresh the page on return, whatever their outcome. An image result is used
     * only when the result code is 1004 and the first returned item has a path. An empty list ends
     * quietly, and an empty path shows a failure toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_BIND) {
            onUserInfoUpdated();
            return;
        }

        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == 1004) {
            ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra("extra_result_items");
            if (images.size() == 0) {
                return;
            }
            ImageItem imageItem = images.get(0);

            Logger.i(TAG, "imageItem : " + imageItem.toString());

            // avatarChanged is set before the upload starts, so later refreshes keep the local
            // preview. The upload chain is getSts, then processStsResponse, then uploadAvatar,
            // then setUserAvatar, then processAvatarResult.
            if (!AppUtils.isEmpty(imageItem.path)) {
                avatarChanged = true;
                localAvatarPath = imageItem.path;
                // The local preview is set right after the STS request is queued, so the cropped
                // image shows while the upload chain runs.
                startRequest(handler, "api/oss/getSts", RequestBuilder.build(this, ""));
                Uri localAvatarUri = Uri.parse("file://" + imageItem.path);
                avatarView.setImageURI(localAvatarUri);
            } else {
                showToastRes(R.string.user_info_get_avatar_fail);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_avatar: {
                // Other screens set up the shared picker for themselves, so each tap sets it up
                // again: one image, a circular crop and 800 by 800 output.
                imagePicker = ImagePicker.getInstance();
                imagePicker.setImageLoader(new Glide4ImageLoader());
                imagePicker.setShowCamera(false); // 显示拍照按钮
                imagePicker.setSelectLimit(1); // 最大选择图片数量
                imagePicker.setMultiMode(false);
                imagePicker.setCrop(true); // 允许裁剪
                imagePicker.setSelectLimit(1);
                imagePicker.setCropStyle(CropImageView.Style.CIRCLE);

                imagePicker.setOutputX(800);//裁剪后图片的outputX宽度（像素）
                imagePicker.setOutputY(800);//裁剪后图片的outputY高度（像素）
                imagePicker.setFocusWidth(1000);//裁剪框宽度（像素）
                imagePicker.setFocusHeight(1000);//裁剪框高度（像素）

                // The picker's result comes back to onActivityResult under
                // REQUEST_CODE_PICK_IMAGE.
                Intent intent = new Intent(this, ImageGridActivity.class);
                startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
                break;
            }
            // Both pickers are rebuilt in every onResume, so they exist by the time these views
            // can be tapped.
            case R.id.gender_tv:
                genderPicker.show();
                break;
            case R.id.birthday_tv:
                birthdayPicker.show(v);
                break;
            // A binding can be removed only while at least one other binding among mobile, email
            // and WeChat remains. Otherwise showSingleBindingTip only shows a notice. The unbind
            // types are 0 for mobile, 1 for WeChat and 2 for email.
            case R.id.bind_mobile_tv:
                // With a mobile number bound, removal is offered only if WeChat or a valid email
                // remains. Without a valid number the tap opens the bind screen instead. Example:
                // mobile valid, email not a valid address and weChatBind null, so
                // showSingleBindingTip runs.
                if (AppUtils.isPhoneNumber(mobile)) {
                    if (weChatBind != null || AppUtils.isEmail(email)) {
                        showUnbindDialog(0);
                    } else {
                        showSingleBindingTip();
                    }
                } else {
                    // RegisterActivity opens in bind mode, with bindType telling it which contact
                    // to bind; its return is handled under REQUEST_CODE_BIND.
                    Intent intent = new Intent(this, RegisterActivity.class);
                    intent.putExtra("mobileMode", RegisterActivity.MobileMode.bind);
                    intent.putExtra("bindType", "mobile");
                    startActivityForResult(intent, REQUEST_CODE_BIND);
                }
                break;
            case R.id.bind_email_tv:
                if (AppUtils.isEmail(email)) {
                    if (weChatBind != null || AppUtils.isPhoneNumber(mobile)) {
                        showUnbindDialog(2);
                    } else {
                        showSingleBindingTip();
                    }
                } else {
                    Intent intent = new Intent(this, RegisterActivity.class);
                    intent.putExtra("mobileMode", RegisterActivity.MobileMode.bind);
                    intent.putExtra("bindType", "email");
                    startActivityForResult(intent, REQUEST_CODE_BIND);
                }
                break;
            case R.id.bind_weixin_tv:
                // When WeChat is unbound there is no bind screen here; a broadcast with the WeChat
                // login action is sent instead, and nothing in this class waits for a result.
                if (weChatBind != null) {
                    if (AppUtils.isPhoneNumber(mobile) || AppUtils.isEmail(email)) {
                        showUnbindDialog(1);
                    } else {
                        showSingleBindingTip();
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setAction("com.melvivo.baimiao.login.wx");
                    sendBroadcast(intent);
                }
                break;
            case R.id.setting_logout_clear_tv:
                startActivity(new Intent(this, CleanAccountActivity.class));
                break;
            case R.id.device_login_tv:
                startActivity(new Intent(this, DeviceMangerActivity.class));
                break;
            case R.id.setting_logout_tv:
                // requestLogout runs only when the dialog's handler receives what equal to 1;
                // other messages are ignored.
                ClickUtils.showDialog(this, getResources().getString(R.string.dialog_tip_warning), getResources().getString(R.string.logout_tip_title_text), null, 2, null, null, new Handler() {
                    @Override
                    public void dispatchMessage(Message msg) {
                        if (msg.what == 1) requestLogout();
                    }
                });
                break;
            // The send button's tag, set when an unbind dialog is built, chooses which kind of
            // code to request.
            case R.id.item_mobile_send:
                if (v.getTag().toString().equals("mobile")) {
                    sendMobileCode();
                } else {
                    sendEmailCode();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finds the views and attaches the listeners once; their contents are filled later by
     * onResume, which calls onUserInfoUpdated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);
        setContentView(R.layout.activity_user_info);

        avatarView = findViewById(R.id.user_avatar);
        avatarProgress = findViewById(R.id.user_avatar_progress);
        nicknameEdit = findViewById(R.id.nickname_et);
        genderView = findViewById(R.id.gender_tv);
        birthdayView = findViewById(R.id.birthday_tv);
        mobileView = findViewById(R.id.bind_mobile_tv);
        emailView = findViewById(R.id.bind_email_tv);
        weChatView = findViewById(R.id.bind_weixin_tv);
        deviceLoginView = findViewById(R.id.device_login_tv);
        avatarView.setOnClickListener(this);
        genderView.setOnClickListener(this);
        birthdayView.setOnClickListener(this);
        mobileView.setOnClickListener(this);
        emailView.setOnClickListener(this);
        weChatView.setOnClickListener(this);
        deviceLoginView.setOnClickListener(this);
        findViewById(R.id.setting_logout_tv).setOnClickListener(this);
        findViewById(R.id.setting_logout_clear_tv).setOnClickListener(this);

        // The watcher must be attached before the first refresh, because onUserInfoUpdated removes
        // it and adds it back around setText.
        nicknameEdit.addTextChangedListener(nicknameWatcher);
        accessibilityManager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
    }

    /**
     * The save item starts hidden and appears only after a field changes; the menu is stored for
     * showSaveMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        getMenuInflater().inflate(R.menu.user_info_edit_menu, menu);
        showSaveMenu(false);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A menu tap while the birthday picker is open only closes the picker. Taps that
     * ClickUtils.isFastClick flags are consumed without action. The home item runs the base back
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (null != birthdayPicker && birthdayPicker.isShowing()) {
            birthdayPicker.dismiss();
            return true;
        }
        if (ClickUtils.isFastClick()) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.user_info_save_menu:
                submitUserInfo();
                break;
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The countdown runs on while the page is paused, so its finish enables the button again;
        // it is cancelled once the page is gone.
        if (null != countDownTimer) countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * The refresh runs first, and the birthday picker then reads the stored birthday, so each
     * return to the page starts the picker at the saved date, not at an unsaved choice.
     */
    @Override
    public void onResume() {
        super.onResume();

        onUserInfoUpdated();
        initBirthdayPicker();
        initGenderPicker();
    }

    /**
     * Formats with the pattern yyyy-MM-dd in the default time zone, so month and day are
     * zero-padded to two digits; Locale.CHINA fixes the digits used.
     */
    private String formatDate(Date time) {
        Logger.d("getTime()", "choice date millis: " + time.getTime());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return sdf.format(time);
    }

    // 显示或隐藏保存菜单
    private void showSaveMenu(boolean value) {
        Logger.i(TAG, "showHideSaveMenu : " + value);
        if (optionsMenu != null) {
            for (int i = 0; i < optionsMenu.size(); i++) {
                if (optionsMenu.getItem(i).getItemId() == R.id.user_info_save_menu) {
                    optionsMenu.getItem(i).setVisible(value);
                    optionsMenu.getItem(i).setEnabled(value);
                }
            }
        }
    }

    // 转义后可安全放入 JSON 字符串值中
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        String quoted = new Gson().toJson(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Builds the code-entry dialog for removing the mobile binding. Auto dismiss is off, so the
     * accept button only stores the dialog and sends the request; the dialog closes on success in
     * processUserInfo or through cancel.
     */
    private void showUnbindMobileDialog() {
        View view = View.inflate(this, R.layout.ui_mobile_code, null);
        mobileCodeEdit = view.findViewById(R.id.item_mobile_code);
        TextView editTextView = view.findViewById(R.id.item_mobile);
        editTextView.setText(String.format(getString(R.string.user_info_bind_ok), AppUtils.maskPhone(this.mobile)));
        sendCodeButton = view.findViewById(R.id.item_mobile_send);
        sendCodeButton.setTag("mobile");
        sendCodeButton.setText(R.string.mobile_code_send);
        sendCodeButton.setOnClickListener(this);
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setAutoDismiss(false);
        dialog.setTitle(getString(R.string.user_info_bind_mobile_cancle_dialog_tip));
        dialog.setView(view);
        dialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                unbindDialog = dialog;
                unbindMobile();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                UserInfoActivity.this.hideSoftInput();
                // Cancel hides the keyboard now and again through the handler 100 ms later, and
                // stops any running countdown.
                handler.sendEmptyMessageDelayed(REQUEST_HIDE_LOADING, 100);
                if (null != countDownTimer) {
                    countDownTimer.cancel();
                }
            }
        });

        dialog.show();
        // Clearing FLAG_ALT_FOCUSABLE_IM after show lets the code field in the dialog bring up the
        // soft keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * An empty code stops here with a toast and no request. Otherwise the body pairs are the
     * stored mobile, the typed code and the current user id. The code passes through escapeJson,
     * so quotes typed into it stay inside its string value.
     */
    private void unbindMobile() {
        String code = mobileCodeEdit.getText().toString();
        if (AppUtils.isEmpty(code)) {
            showToastRes(R.string.mobile_code_error_code);
            return;
        }
        handler.sendEmptyMessageDelayed(REQUEST_HIDE_LOADING, 100);
        showLoading();
        String content = "\"mobile\":\"" + this.mobile + "\",\"code\":\"" + escapeJson(code) + "\",\"userId\":\"" + app.getCurrentUserId() + "\"";
        startRequest(handler, "api/v2.user/unBindMobile", RequestBuilder.build(this, content));

    }

    /**
     * Uses the same layout and flow as the mobile dialog, with the send button tagged email so
     * that onClick requests an email code.
     */
    private void showUnbindEmailDialog() {
        View view = View.inflate(this, R.layout.ui_mobile_code, null);
        mobileCodeEdit = view.findViewById(R.id.item_mobile_code);
        TextView editTextView = view.findViewById(R.id.item_mobile);
        editTextView.setText(String.format(getString(R.string.user_info_bind_ok), this.email));
        sendCodeButton = view.findViewById(R.id.item_mobile_send);
        sendCodeButton.setTag("email");
        sendCodeButton.setText(R.string.mobile_code_send);
        sendCodeButton.setOnClickListener(this);
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setAutoDismiss(false);
        dialog.setTitle(getString(R.string.user_info_bind_email_cancle_dialog_tip));
        dialog.setView(view);
        dialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                unbindDialog = dialog;
                unbindEmail();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                UserInfoActivity.this.hideSoftInput();
                handler.sendEmptyMessageDelayed(REQUEST_HIDE_LOADING, 100);
                if (null != countDownTimer) {
                    countDownTimer.cancel();
                }
            }
        });

        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

    }

    /**
     * Applies the same empty-code check as unbindMobile, then posts to the email unbind endpoint;
     * the reply also goes to processUserInfo.
     */
    private void unbindEmail() {
        String code = mobileCodeEdit.getText().toString();
        if (AppUtils.isEmpty(code)) {
            showToastRes(R.string.mobile_code_error_code);
            return;
        }

        handler.sendEmptyMessageDelayed(REQUEST_HIDE_LOADING, 100);
        showLoading();
        String content = "\"email\":\"" + this.email + "\",\"code\":\"" + escapeJson(code) + "\",\"userId\":\"" + app.getCurrentUserId() + "\"";
        startRequest(handler, "api/v2.user/unBindEmail", RequestBuilder.build(this, content));
    }

    /**
     * The button is disabled before the request so it cannot be pressed again while waiting.
     * processSmsSend enables it again on an empty or error reply; otherwise the countdown enables
     * it when it ends.
     */
    private void sendMobileCode() {
        handler.sendEmptyMessageDelayed(REQUEST_HIDE_LOADING, 100);
        sendCodeButton.setEnabled(false);
        showLoading();
        String content = "\"mobile\":\"" + this.mobile + "\",\"sms_type\":\"system_remind\"";
        startRequest(handler, "api/sms/smsSend", RequestBuilder.build(this, content));
    }

    /**
     * Works like sendMobileCode, using the stored email and the email code endpoint; the reply
     * also lands in processSmsSend.
     */
    private void sendEmailCode() {
        handler.sendEmptyMessageDelayed(REQUEST_HIDE_LOADING, 100);

        sendCodeButton.setEnabled(false);
        showLoading();
        String content = "\"email\":\"" + this.email + "\",\"email_type\":\"system_remind\"";
        startRequest(handler, "api/v2.user/sendVerifyEmailCode", RequestBuilder.build(this, content));
    }

    /**
     * Builds a date-only picker limited to the span from the start of 1970 to the current day. The
     * first selection is the stored birthday when a user is logged in, otherwise today.
     */
    private void initBirthdayPicker() {
        final Calendar selectedDate;
        final Calendar endDate;
        final Calendar nowDate = Calendar.getInstance();
        selectedDate = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
        int nowYear = selectedDate.get(Calendar.YEAR);
        if (app.isUserLoggedIn()) {
            // The seconds are multiplied by 1000L so the product is a long; in int arithmetic,
            // 631152000 times 1000 would overflow past 2147483647.
            selectedDate.setTime(new Date(1000L * app.getUserInfo().getBirthday()));
            selectedDate.set(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
        } else {
            selectedDate.set(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
        }
        startDate.set(1970, 0, 1);
        endDate.set(nowDate.get(Calendar.YEAR), nowDate.get(Calendar.MONTH), nowDate.get(Calendar.DAY_OF_MONTH));
        //时间选择器
        birthdayPicker = new TimePickerBuilder(UserInfoActivity.this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Choosing any date marks the field changed, even the same date, but the save item
                // appears only when the seconds value differs from birthday. Example: a date whose
                // getTime is 631152000000 stores 631152000.
                birthdayChanged = true;
                birthdayView.setText(formatDate(date));
                birthdayView.setContentDescription(String.format(getString(R.string.talkback_user_info_birthday_tip), formatDate(date)));
                if (birthday != (int) (date.getTime() / 1000)) {
                    UserInfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSaveMenu(true);
                        }
                    });
                    birthday = (int) (date.getTime() / 1000);
                }
            }
        }).setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
            @Override
            public void onTimeSelectChanged(Date date) {
                Logger.i("birthdayPicker", "onTimeSelectChanged");
                // Each turn of the wheel sends an announcement event with the formatted date, so a
                // screen reader speaks the value as it changes; nothing is sent while
                // accessibility is off.
                if (accessibilityManager != null && accessibilityManager.isEnabled()) {
                    AccessibilityEvent event = AccessibilityEvent.obtain();
                    event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                    event.setClassName(getClass().getName());
                    event.setPackageName(getPackageName());
                    event.getText().add(formatDate(date));
                    accessibilityManager.sendAccessibilityEvent(event);
                }
            }
        })
                //年月日时分秒的显示与否
                .setType(new boolean[]{true, true, true, false, false, false})
                .setCancelable(true)
                .setDate(selectedDate)
                .setRangeDate(startDate, endDate)
                .build();
        // Both picker dialogs get the same styling: the content is stretched full width at the
        // bottom with no side margins, and the window uses the slide animation. A null dialog
        // skips this styling.
        Dialog dialog = birthdayPicker.getDialog();
        if (dialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            birthdayPicker.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
            }
        }
    }


    /**
     * Offers three labels; the options1 index passed back selects one from genderList. The label
     * is converted with convertGender(label, false) and compared with gender, and only a different
     * value sets genderChanged, updates the view and shows the save item. Example: picking index 1
     * yields the second label, and if its converted form equals gender, nothing changes.
     */
    private void initGenderPicker() {
        //选项选择器
        final List<GenderInfo> genderList = new ArrayList<>();
        genderList.add(new GenderInfo(0, "男"));
        genderList.add(new GenderInfo(1, "女"));
        genderList.add(new GenderInfo(2, "保密"));

        genderPicker = new OptionsPickerBuilder(UserInfoActivity.this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                String gender = genderList.get(options1).getPickerViewText();
                if (!UserInfoActivity.this.gender.equals(AppUtils.convertGender(gender, false))) {
                    UserInfoActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showSaveMenu(true);
                        }
                    });
                    genderChanged = true;
                    genderView.setText(gender);
                    genderView.setContentDescription(String.format(getString(R.string.talkback_user_info_gender_tip), gender));
                    UserInfoActivity.this.gender = AppUtils.convertGender(gender, false);
                }
            }
        })
                .setOptionsSelectChangeListener(new OnOptionsSelectChangeListener() {
                    @Override
                    public void onOptionsSelectChanged(int options1, int options2, int options3) {
                        // Announcements are built only while accessibility is on; their text uses
                        // the same template as the gender view's content description.
                        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
                            String gender = genderList.get(options1).getPickerViewText();
                            AccessibilityEvent event = AccessibilityEvent.obtain();
                            event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                            event.setClassName(getClass().getName());
                            event.setPackageName(getPackageName());
                            event.getText().add(String.format(getString(R.string.talkback_user_info_gender_tip), gender));
                            accessibilityManager.sendAccessibilityEvent(event);
                        }
                    }
                })
                .build();
        genderPicker.setPicker(genderList);
        Dialog dialog = genderPicker.getDialog();
        if (dialog != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            genderPicker.getDialogContainerLayout().setLayoutParams(params);

            Window dialogWindow = dialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
            }
        }
    }

    /**
     * Shown when the tapped binding is the only one left; the handler ignores every message, so
     * the dialog only informs.
     */
    private void showSingleBindingTip() {
        ClickUtils.showDialog(this, getString(R.string.dialog_tip_warning), getString(R.string.user_info_bind_only_one), null, 1, null, null, new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
            }
        });
    }

    /**
     * Reads the nickname fresh from the edit box and refuses an empty one. The body always carries
     * gender, birthday, the escaped nickname and the user id, with avatar placed first when
     * avatarUrl is non-empty. Example: with birthday 631152000, the pair is
     * "birthday":"631152000", a quoted string.
     */
    private void submitUserInfo() {
        //构建一个用户json
        this.editedNickname = nicknameEdit.getText().toString();

        if (AppUtils.isEmpty(this.editedNickname)) {
            showToastRes(R.string.user_info_nickname_empty);
            return;
        }

        String content = "";
        if (!AppUtils.isEmpty(avatarUrl)) {
            content += "\"avatar\":\"" + avatarUrl + "\",";
        }
        content += "\"gender\":\"" + this.gender + "\",\"birthday\":\"" + this.birthday + "\",\"nickname\":\"" + escapeJson(this.editedNickname) + "\",\"userId\":\"" + app.getCurrentUserId() + "\"";
        startRequest(handler, "api/v2.user/setUserInfo", RequestBuilder.build(this, content));

    }

    /**
     * Handles the setUserInfo reply and all three unbind replies. An empty body only closes the
     * loading dialog. A positive code shows the server message and leaves the dialog and save item
     * as they are. Otherwise the server value replaces the stored user info, the save item hides
     * and the page refreshes.
     */
    private void processUserInfo(String result) {
        dismissLoadingDialog();
        Logger.d(TAG, "processingDataUserInfo : " + result);

        if (AppUtils.isEmpty(result)) {
            return;
        }

        UserInfomation userInfomation = (new Gson()).fromJson(result, new TypeToken<UserInfomation>() {
        }.getType());


        // A code of zero or below counts as success; the STS, avatar and SMS replies use the same
        // rule.
        if (userInfomation.getCode() > 0) {
            showToast(userInfomation.getMessage());
            return;
        }

        showToastRes(R.string.user_info_update_successful);
        if (null != unbindDialog) {
            unbindDialog.dismiss();
            unbindDialog = null;
        }
        //更新用户信息
        app.saveUserInfo(userInfomation.getValue());
        showSaveMenu(false);
        //显示修改的信息
        onUserInfoUpdated();
    }

    /**
     * Second step of the avatar chain. An empty body or a positive code ends the chain, leaving
     * the local preview up and avatarChanged true. On success the parsed credentials stay in
     * stsInfo for createOssClient.
     */
    private void processStsResponse(String result) {
        dismissLoadingDialog();
        Logger.d(TAG, "processingDataSts : " + result);

        if (AppUtils.isEmpty(result)) {
            return;
        }

        this.stsInfo = (new Gson()).fromJson(result, new TypeToken<AliyunOssStsInfo>() {
        }.getType());

        if (stsInfo.getCode() > 0) {
            showToast(stsInfo.getMessage());
            return;
        }

        uploadAvatar();
    }

    /**
     * Builds a client from the temporary key id, secret and security token in stsInfo, pointed at
     * base_url followed by oss. Connection and socket each time out after 15000 ms, with at most
     * five concurrent requests and two retries after a failure.
     */
    private OSS createOssClient() {
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(stsInfo.getValue().getCredentials().getAccessKeyId(), stsInfo.getValue().getCredentials().getAccessKeySecret(), stsInfo.getValue().getCredentials().getSecurityToken());

        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数
        conf.setCustomPathPrefixEnable(true); // 服务端点带路径 oss/
        return new OSSClient(getApplicationContext(), getString(R.string.base_url) + "oss", credentialProvider, conf);
    }

    /**
     * The object key is a date directory from AppUtils.getDateDirPath followed by
     * AppUtils.getLastPathSegment of the local path, in bucket baimiao. The OSS SDK runs the async
     * upload and its callbacks off the main thread, so each view change is posted through
     * runOnUiThread.
     */
    private void uploadAvatar() {
        this.ossPath = AppUtils.getDateDirPath() + AppUtils.getLastPathSegment(localAvatarPath);
        Logger.i(TAG, "uploadOssPath : " + ossPath);

        OSS oss = createOssClient();
        avatarProgress.setVisibility(View.VISIBLE);

        final PutObjectRequest put = new PutObjectRequest("baimiao", ossPath, localAvatarPath);
        // 异步上传时可以设置进度回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, final long currentSize, final long totalSize) {
                Logger.d("PutObject", "currentSize: " + currentSize + " totalSize: " + totalSize);

                UserInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress value is a float percentage; 512 of 2048 bytes gives 25.0.
                        avatarProgress.setMainProgress(currentSize * 100.0f / totalSize);
                    }
                });
            }
        });

        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                Logger.d("PutObject", "UploadSuccess");

                Logger.d("ETag", result.getETag());

                // The public URL joins base_url, oss, the bucket and the key, matching the
                // endpoint and bucket used for the upload. setUserAvatar then stores it, and its
                // reply arrives in processAvatarResult.
                avatarUrl = getString(R.string.base_url) + "oss/baimiao/" + ossPath;

                Logger.i(TAG, "uploadOssPath : " + ossPath);
                Logger.i(TAG, "avatar : " + avatarUrl);

                String content = "\"avatar\":\"" + avatarUrl + "\",\"userId\":\"" + app.getCurrentUserId() + "\"";
                startRequest(handler, "api/v2.user/setUserAvatar", RequestBuilder.build(UserInfoActivity.this, content));

                UserInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        avatarProgress.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                UserInfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        avatarProgress.setVisibility(View.GONE);
                        showToastRes(R.string.user_info_get_avatar_fail);
                        avatarChanged = false;
                        onUserInfoUpdated();
                    }
                });
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常
                    clientExcepion.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    Logger.e("ErrorCode", serviceException.getErrorCode());
                    Logger.e("RequestId", serviceException.getRequestId());
                    Logger.e("HostId", serviceException.getHostId());
                    Logger.e("RawMessage", serviceException.getRawMessage());
                }
            }
        });
    }

    /**
     * Maps the type to its label for the warning text; unknown types use the mobile label. Only a
     * handler message with what 1 goes on: mobile and email open the code dialog, while WeChat is
     * removed at once without a code.
     */
    private void showUnbindDialog(final int type) {
        String message;
        switch (type) {
            case 0:
                message = getString(R.string.user_info_bind_mobile_tip);
                break;
            case 1:
                message = getString(R.string.user_info_bind_wechat_tip);
                break;
            case 2:
                message = getString(R.string.user_info_bind_email_tip);
                break;
            default:
                message = getString(R.string.user_info_bind_mobile_tip);
                break;
        }
        ClickUtils.showDialog(this, getString(R.string.dialog_tip_warning), String.format(getString(R.string.user_info_bind_cancel_tip), message), null, 2, null, null, new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                if (msg.what == 1) {
                    switch (type) {
                        case 0:
                            showUnbindMobileDialog();
                            break;
                        case 1:
                            unbindWeixin();
                            break;
                        case 2:
                            showUnbindEmailDialog();
                            break;
                        default:
                            break;
                    }
                }

            }
        });
    }

    /**
     * Sends only the user id; the reply goes through processUserInfo like the other unbinds, but
     * this path stores no dialog in unbindDialog.
     */
    private void unbindWeixin() {
        showLoading();
        String content = "\"userId\":\"" + app.getCurrentUserId() + "\"";
        startRequest(handler, "api/v2.user/unBindWeixin", RequestBuilder.build(this, content));
    }

    /**
     * This handles the setUserAvatar response with the same flow as processUserInfo and its own
     * success toast.
     */
    private void processAvatarResult(String result) {
        dismissLoadingDialog();
        Logger.d(TAG, "processingDataUserAvatar : " + result);

        if (AppUtils.isEmpty(result)) {
            return;
        }

        UserInfomation userInfomation = (new Gson()).fromJson(result, new TypeToken<UserInfomation>() {
        }.getType());

        if (userInfomation.getCode() > 0) {
            showToast(userInfomation.getMessage());
            return;
        }

        showToastRes(R.string.user_info_avatar_successful);
        //更新用户信息
        app.saveUserInfo(userInfomation.getValue());
        showSaveMenu(false);
        //显示修改的信息
        onUserInfoUpdated();
    }

    /**
     * Handles the replies from both code endpoints. An empty or rejected reply makes the send
     * button usable again at once. A successful one starts a fresh countdown that blocks resending
     * until it ends.
     */
    public void processSmsSend(String result) {
        dismissLoadingDialog();
        Logger.d(TAG, "processingDataSmsSend : " + result);

        if (AppUtils.isEmpty(result)) {
            sendCodeButton.setEnabled(true);
            return;
        }

        PostMessage postMessage = (new Gson()).fromJson(result, new TypeToken<PostMessage>() {
        }.getType());

        if (postMessage.getCode() > 0) {
            showToast(postMessage.getMessage());
            sendCodeButton.setEnabled(true);
            return;
        }

        showToastRes(R.string.mobile_code_send_ok);
        // 验证码重发倒计时
        (countDownTimer = new SmsCountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished, int percent) {
                sendCodeButton.setText(getString(R.string.mobile_code_send_again, millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText(R.string.mobile_code_send);
            }
        }).start();
    }

    /**
     * Holds the activity only weakly, so queued messages do not keep a closed page in memory; a
     * message that arrives after the activity is collected is dropped.
     */
    public static class UserInfoHandler extends Handler {
        public final WeakReference<UserInfoActivity> activityRef;

        public UserInfoHandler(UserInfoActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final UserInfoActivity outer = activityRef.get();
            if (outer == null) {
                return;
            }

            switch (msg.what) {
                // The 100 ms delayed posts land here and only hide the soft keyboard.
                case REQUEST_HIDE_LOADING:
                    outer.hideSoftInput();
                    break;
                // Replies arrive with what 1 and a bundle holding the endpoint under method and
                // the body under data; the endpoint picks the process method. A missing method
                // defaults to an empty string, which matches no branch.
                case 1:
                    String operation = msg.getData().getString("method", "");
                    String result = msg.getData().getString("data");
                    if (operation.equals("api/v2.user/setUserInfo")) {
                        outer.processUserInfo(result);
                    } else if (operation.equals("api/sms/smsSend") || operation.equals("api/v2.user/sendVerifyEmailCode")) {
                        outer.processSmsSend(result);
                    } else if (operation.equals("api/v2.user/setUserAvatar")) {
                        outer.processAvatarResult(result);
                    } else if (operation.equals("api/oss/getSts")) {
                        outer.processStsResponse(result);
                    } else if (operation.equals("api/v2.user/unBindWeixin")) {
                        outer.processUserInfo(result);
                    } else if (operation.equals("api/v2.user/unBindMobile") || operation.equals("api/v2.user/unBindEmail")) {
                        outer.processUserInfo(result);
                    }
                    break;
                // A failed request only closes the loading dialog here.
                case ApiRequest.MSG_REQUEST_FAILED:
                    outer.dismissLoadingDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every text change marks the nickname as edited and shows the save item. The setText call
     * from onUserInfoUpdated is made with this watcher detached, so only typing counts.
     */
    public TextWatcher nicknameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            nicknameChanged = true;
            showSaveMenu(true);
        }

        @Override
        public void afterTextChanged(Editable s) {
            nicknameEdit.setContentDescription(String.format(getString(R.string.talkback_user_info_nickname_tip), s.toString()));
        }
    };

}
