/*
 * Base activity that the app's screens extend; it wires up login, sharing, update checks, OCR
 * token upkeep and analytics around the activity lifecycle. Between onResume and onPause an in-app
 * broadcast receiver turns action strings into calls to the private methods. Between onStart and
 * onStop EventBus events are forwarded to hook methods. Server calls go out through startRequest,
 * and their replies come back to ApiHandler, which routes each one by its method path through the
 * static trigger* bridges to a process* method. Those methods store results in MainApplication and
 * then call overridable hooks such as onUserInfoUpdated. The share* fields must be filled by the
 * broadcast before initShareInformation reads them.
 */
package com.melvivo.baimiao;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import cc.prirelia.ningsignature.NingSignature;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.melvivo.baimiao.domain.DeviceMangerInfo;
import com.melvivo.baimiao.domain.OCRTokenInfo;
import com.melvivo.baimiao.domain.PostMessage;
import com.melvivo.baimiao.domain.PromotionInfo;
import com.melvivo.baimiao.domain.RecognizeDefaultInfo;
import com.melvivo.baimiao.domain.RecognizeInfo;
import com.melvivo.baimiao.domain.UpdateInfoMain;
import com.melvivo.baimiao.domain.UserInfo;
import com.melvivo.baimiao.domain.UserInfomation;
import com.melvivo.baimiao.domain.VipLevel;
import com.melvivo.baimiao.event.WifiConnectChangedReceiver;
import com.melvivo.baimiao.service.BaseService;
import com.melvivo.baimiao.ui.AdvancedFeaturesActivity;
import com.melvivo.baimiao.ui.DeviceMangerActivity;
import com.melvivo.baimiao.ui.LoginActivity;
import com.melvivo.baimiao.wxapi.WXEntryActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Headers;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.LoadingDialog;
import unnamed.DeviceIdHelper;
import unnamed.PrefsHelper;
import unnamed.ImageUtils;
import unnamed.Logger;
import unnamed.ShareHelper;
import androidx.fragment.app.FragmentTransaction;
import unnamed.RequestBuilder;
import unnamed.ApiRequest;
import unnamed.WeChatPayEvent;
import unnamed.NetworkMonitor;
import unnamed.ImageLoadCallback;
import unnamed.HttpCallback;
import unnamed.OcrFailEvent;
import unnamed.ImageLoader2;
import unnamed.OcrTokenUpdateEvent;
import unnamed.TranslateConfig;
import unnamed.NetworkStateEvent;
import unnamed.ScanExportManager;
import org.greenrobot.eventbus.EventBus;
import unnamed.AppUtils;
import unnamed.OcrEngineSelector;
import unnamed.RecognizeFinishEvent;
import unnamed.ImageResultHolder;
import unnamed.ToastUtils;
import com.melvivo.baimiao.ui.fragment.DialogVipLoginFragment;
import unnamed.ClickUtils;
import unnamed.ShareDialog;

/**
 * Subclasses get the receiver, both handlers and the request plumbing, and override the empty
 * hooks near the end (handle*Event, onUserInfoUpdated, refreshData) to react to what this class
 * receives.
 */
public class BaseActivity extends AppCompatActivity {

  public static final int REQUEST_CODE_ALT = 0x10001;
  /**
   * Request code used by startLoginActivity; onActivityResult here does not branch on any request
   * code and hands every result to the Weibo SDK.
   */
  public static final int REQUEST_CODE_LOGIN = 0x2001;
  public static final int REQUEST_CODE_ALT_2 = 0x2002;

  /**
   * Values for shareType, read from the "shareType" extra, which defaults to -1 when absent; only
   * 0, 1 and 2 have branches in initShareInformation and ShareHandler, so any other value starts
   * no share.
   */
  public static final int SHARE_TYPE_WX_TIMELINE = 0;
  public static final int SHARE_TYPE_WX_SESSION = 1;
  public static final int SHARE_TYPE_WEIBO = 2;
  public static final int SHARE_TYPE_QZONE = 3;
  public static final int SHARE_TYPE_APP = 4;

  public static String TAG = BaseActivity.class.getSimpleName();

  /**
   * Set in onCreate by casting getApplication(), so the application class must be MainApplication,
   * and every method that uses app must run after onCreate.
   */
  public MainApplication app;
  /**
   * Created in onCreate; showLoading and dismissLoadingDialog check it for null and swallow
   * exceptions, so calls before onCreate or after the window is gone do nothing.
   */
  public LoadingDialog loadingDialog = null;
  public String wxToken;
  public String wxNickname, wxUnionId;
  /**
   * Holds the most recent request only; each startRequest overwrites it.
   */
  public ApiRequest requestTask;
  public ActionBar actionBar;

  public String nickname;
  public String unionId;

  /**
   * Token lifetime in seconds; processWxLoginBundle sets it to a fixed 7200 whatever the login
   * data says.
   */
  public long tokenExpireSeconds;
  /**
   * Changes from "login_self" to "wx_login" when a WeChat login bundle arrives.
   */
  public String loginType = "login_self";

  /**
   * Built by processUpdateInfo as "appname_" + new version + ".apk"; for example version 3.2.1
   * gives "appname_3.2.1.apk".
   */
  public StringBuilder apkNameBuilder;
  public boolean hasPendingAction = false;
  // Set by screens whose content should be reloaded when they come back to the front.
  public boolean pendingRefresh = false;
  // Set by screens that draw under the system bars.
  public boolean immersiveMode = false;

  /**
   * 分享内容参数
   */
  public String shareWebUrl;
  /**
   * shareImagePath is decoded as a local file by the share* methods but passed to the image loader
   * as a source by downloadShareImage; the share fields are filled from share.information
   * broadcast extras.
   */
  public String shareImagePath;
  public Bitmap shareBitmap;
  public String shareTitle;
  public String shareDescription;
  public int shareType;

  /**
   * Picks scene 1 (timeline) or 0 (session) in every WeChat request, and also decides which title
   * a WeChat webpage share uses.
   */
  public boolean isWxTimeline = false;
  /**
   * Action of the broadcast that started the current share; initShareInformation calls equals on
   * it, so a show/copy action must have set it before a share.information broadcast arrives.
   */
  public String shareAction;
  /**
   * Copied from checkAppVersion's argument before the request is sent, because processUpdateInfo
   * reads it only when the reply arrives.
   */
  public boolean silentUpdateCheck = false;
  /**
   * At most one share dialog is kept; onImageReady dismisses and clears the old one before it
   * creates a new one.
   */
  public ShareDialog shareDialog;

  /**
   * Registered only below API 21; newer devices use NetworkMonitor instead.
   */
  public WifiConnectChangedReceiver wifiReceiver = new WifiConnectChangedReceiver();
  /**
   * Last network state seen by checkWifiState; it starts as UNKNOWN so that the first CONNECTED
   * event is not dropped as a repeat.
   */
  public NetworkInfo.State networkState = NetworkInfo.State.UNKNOWN;

  /**
   * With fromVipLoginType, picks which analytics event trackAdClick reports.
   */
  public boolean isVipAd = false;
  public boolean isForeground = false;
  /**
   * Set from the "fromVipLoginType" extra of the show.share.app broadcast; 0 when the extra is
   * missing.
   */
  public int fromVipLoginType = 0;
  public long lastActionTime = 0L;
  public boolean isPiecesGone = false;

  public String cacheDir;
  /**
   * Holds the avatar URL from the WeChat bundle until downloadAvatar finishes; setImageFile then
   * replaces it with a local path.
   */
  public String userFace;

  /**
   * updateVipTip writes text into it only when a subclass has assigned it.
   */
  public TextView vipTipView;
  public RecognizeDefaultInfo recognizeDefaultInfo;

  /**
   * The same id is passed to createWXAPI and to registerApp each time a WeChat share starts.
   */
  private static final String APP_ID = "YOUR_WECHAT_APP_ID";
  /**
   * Created only in initShareInformation, so shareImageToWechat and shareWebpageToWechat need that
   * method to have run first.
   */
  public IWXAPI wxApi;
  /**
   * Created lazily by initWeiboSdk at its first use in onActivityResult or a Weibo share.
   */
  public IWBAPI weiboApi;

  /**
   * Registered in onResume and unregistered in onPause, so only a resumed activity reacts to these
   * app broadcasts; each branch compares the action string and calls the matching private method.
   */
  public final BroadcastReceiver actionReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String ActionString = intent.getAction();

          if (ActionString.equals("com.melvivo.baimiao.app_launch")) {
            triggerAppLaunch(BaseActivity.this);
          } else if (ActionString.equals("com.melvivo.baimiao.logindialog.vip")) {
            // The type defaults to 110001 when the extra is missing and is handed unchanged to
            // DialogVipLoginFragment.
            int vipTipType = intent.getIntExtra("type", 110001);
            showVipLoginDialog(vipTipType);
          } else if (ActionString.equals("com.melvivo.baimiao.logindialog")) {
            // 跳转到登录页面
            startLoginActivity();
          } else if (ActionString.equals("com.melvivo.baimiao.login.wx")) {
            triggerWxLogin(BaseActivity.this);
          } else if (ActionString.equals("com.melvivo.baimiao.login.wx.info")) {
            // The bundle must hold the keys nickname, unionid, userFace and token, which
            // processWxLoginBundle reads.
            Bundle data = intent.getBundleExtra("data");
            triggerWxLoginBundle(BaseActivity.this, data);
          } else if (ActionString.equals("com.melvivo.baimiao.share.information")) {
            // All five share fields are stored before triggerInitShareInformation, because that
            // method reads them synchronously; a missing shareType becomes -1 and nothing is
            // shared.
            setShareWebUrl(BaseActivity.this, intent.getStringExtra("webUrl"));
            setShareImageUrl(BaseActivity.this, intent.getStringExtra("imageUrl"));
            setShareTitle(BaseActivity.this, intent.getStringExtra("shareTitle"));
            setShareDescription(BaseActivity.this, intent.getStringExtra("shareDes"));
            setShareType(BaseActivity.this, intent.getIntExtra("shareType", -1));
            triggerInitShareInformation(BaseActivity.this);
          } else if (ActionString.equals("com.melvivo.baimiao.refresh_data")) {
            refreshData();
          } else if (ActionString.equals("com.melvivo.baimiao.copy.promotion") || ActionString
              .equals("com.melvivo.baimiao.show.share.promotion")) {
            // The action is recorded so that a later share.information broadcast can tell image
            // sharing from webpage sharing.
            setShareAction(BaseActivity.this, ActionString);
            String json = intent.getStringExtra("str");
            Type type0 = new TypeToken<PostMessage<PromotionInfo.Promotion>>() {
            }.getType();
            // The "str" extra is JSON for a PostMessage wrapping a Promotion; the code reads its
            // value without a null check.
            PostMessage<PromotionInfo.Promotion> postMessage = new Gson().fromJson(json, type0);
            String promotionStr = postMessage.getValue().getPromotionChar();
            // The copy action copies the promotion text, shows a toast and opens
            // AdvancedFeaturesActivity with it, then returns before any share image is made.
            if (ActionString.equals("com.melvivo.baimiao.copy.promotion")) {
              copyText(promotionStr);
              showToastRes(R.string.action_recognize_result_copy);
              Intent intent0 = new Intent(BaseActivity.this, AdvancedFeaturesActivity.class);
              intent0.putExtra("promotionChar", promotionStr);
              startActivity(intent0);
              return;
            }
            String shareMsg = String.format(getResources()
                    .getString(R.string.new_year_share_text_promotion),
                promotionStr);
            // The callback is set before shareImage so that onImageReady can dismiss this loading
            // dialog and open the share dialog once the image is rendered.
            showLoading();
            ShareHelper.from(BaseActivity.this).setCallback(shareCallback);
            ShareHelper.from(BaseActivity.this).shareImage(R.drawable.image_new_year_activity, shareMsg);
          } else if (ActionString.equals("com.melvivo.baimiao.show.share.vip")) {
            setShareAction(BaseActivity.this, ActionString);
            String json = intent.getStringExtra("str");
            Type type0 = new TypeToken<PostMessage<VipLevel>>() {
            }.getType();
            PostMessage<VipLevel> postMessage = new Gson().fromJson(json, type0);
            // Same flow as the promotion share, but the VIP level name is formatted into the
            // message.
            String vipStr = postMessage.getValue().getName();
            String shareMsg = String.format(getResources()
                    .getString(R.string.new_year_share_text_vip),
                vipStr);
            showLoading();
            ShareHelper.from(BaseActivity.this).setCallback(shareCallback);
            ShareHelper.from(BaseActivity.this).shareImage(R.drawable.image_new_year_activity, shareMsg);
          } else if (ActionString.equals("com.melvivo.baimiao.show.share.app")) {
            setShareAction(BaseActivity.this, ActionString);
            boolean isFromVipLogin = intent.getBooleanExtra("fromVipLogin", false);
            setFromVipLoginType(BaseActivity.this, intent.getIntExtra("fromVipLoginType", 0));
            // Stored in prefs so that shareAppSucceed, called after the share finishes, knows
            // whether to request a bonus recognition.
            PrefsHelper.putBoolean("tool_share_to_add_recognize", isFromVipLogin);
            showLoading();
            ShareHelper.from(BaseActivity.this).setCallback(shareCallback);
            ShareHelper.from(BaseActivity.this).shareImage(R.drawable.ic_launcher_squre, null);
          } else if (ActionString.equals("com.melvivo.baimiao.bind.or.pay")) {
            // Logged out: the flag is set and logindialog is broadcast, which this same receiver
            // turns into startLoginActivity; after a WeChat login, processWechatLoginResult sees
            // the flag, clears it and opens AdvancedFeaturesActivity. Logged in: that screen opens
            // at once.
            if (!app.isUserLoggedIn()) {
              app.setAdEnabled(true);
              Intent intent2 = new Intent();
              intent2.setAction("com.melvivo.baimiao.logindialog");
              sendBroadcast(intent2);
            } else {
              triggerAdvancedFeatures(BaseActivity.this);
            }
          }
        }
      };

  public ShareHelper.ShareCallback shareCallback = new ShareHelper.ShareCallback() {
    @Override
    public void onImageReady(String imagePath) {
      dismissLoadingDialog();
      // Dismisses and drops any dialog still showing, so repeated shares never stack dialogs.
      if (getShareDialog(BaseActivity.this) != null && getShareDialog(BaseActivity.this).isShowing()) {
        getShareDialog(BaseActivity.this).dismiss();
        setShareDialog(BaseActivity.this, null);
      }
      Activity activity = BaseActivity.this;
      // The new dialog gets the app name, fixed share text, the share page URL and the path of the
      // image ShareHelper rendered.
      setShareDialog(BaseActivity.this,
          new ShareDialog(activity, activity.getString(R.string.app_name),
              "\u7528\u62cd\u7167\u5b8c\u6210\u7b14\u8bb0\uff0c\u4f60\u8d1f\u8d23\u597d\u597d\u542c\u8bb2",
              "https://app.example/sharetoyou.html", imagePath));
      getShareDialog(BaseActivity.this).show();
    }
  };

  /**
   * Receives the replies to every request sent through startRequest in this class.
   */
  public final ApiHandler apiHandler = new ApiHandler(this);
  /**
   * Receives the message that downloadShareImage posts once the share image is loaded.
   */
  public final ShareHandler messageHandler = new ShareHandler(this);

  /**
   * 微博sdk 分享回调
   */
  public final WbShareCallback weiboShareCallback = new WbShareCallback() {
    @Override
    public void onCancel() {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(UiError uiError) {
    }
  };

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (weiboApi == null) {
      initWeiboSdk();
    }
    weiboApi.doResultIntent(data, weiboShareCallback);
  }

  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Masks out the night bits, which are UI_MODE_NIGHT_NO, UI_MODE_NIGHT_YES or
    // UI_MODE_NIGHT_UNDEFINED.
    int currentTheme = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
    Logger.info(TAG, "mSysThemeConfig : " + currentTheme);
    // Only a defined day or night mode makes the activity follow the system setting and recreate
    // itself so its theme resources reload; an undefined mode changes nothing.
    if (currentTheme == Configuration.UI_MODE_NIGHT_NO ||
        currentTheme == Configuration.UI_MODE_NIGHT_YES) {
        getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        recreate();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    app = (MainApplication) getApplication();
    initActionBar();
    loadingDialog = new LoadingDialog(this, R.style.dialog);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Cleared here together with unregistering the receivers, so the flags and registrations stay
    // in step with onResume.
    isForeground = false;

    if (actionReceiver != null) {
      // Pairs with the registration in onResume; unregistering a receiver that is not registered
      // throws IllegalArgumentException, so the two must stay balanced.
      unregisterReceiver(actionReceiver);
    }

    // Mirrors onResume: the connectivity receiver exists only below API 21, otherwise
    // NetworkMonitor is released and any exception it throws is logged.
    if (Build.VERSION.SDK_INT < 21) {
      unregisterReceiver(wifiReceiver);
    } else {
      try {
        NetworkMonitor.unregister(this);
      } catch (Exception e) {
        Logger.debug(e);
      }
    }

    // The loading dialog and keyboard are closed as the activity leaves the front, so a later
    // screen does not inherit them.
    dismissLoadingDialog();
    hideSoftInput();
    // Session analytics are paused only with privacy consent; a missing pref counts as consent
    // here.
    if (PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy_aggree", true)) {
      MobclickAgent.onPause(this);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // login.qq and login.wb are in the filter but have no branch in onReceive, so they are
    // received and ignored.
    IntentFilter filter = new IntentFilter();
    filter.addAction("com.melvivo.baimiao.app_launch");
    filter.addAction("com.melvivo.baimiao.logindialog.vip");
    filter.addAction("com.melvivo.baimiao.logindialog");
    filter.addAction("com.melvivo.baimiao.login.qq");
    filter.addAction("com.melvivo.baimiao.login.wx");
    filter.addAction("com.melvivo.baimiao.login.wx.info");
    filter.addAction("com.melvivo.baimiao.login.wb");
    filter.addAction("com.melvivo.baimiao.share.information");
    filter.addAction("com.melvivo.baimiao.refresh_data");
    filter.addAction("com.melvivo.baimiao.show.share.promotion");
    filter.addAction("com.melvivo.baimiao.show.share.vip");
    filter.addAction("com.melvivo.baimiao.show.share.app");
    filter.addAction("com.melvivo.baimiao.copy.promotion");
    filter.addAction("com.melvivo.baimiao.bind.or.pay");
    // From API 26 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from other
    // apps are not delivered to it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(actionReceiver, filter);
    }

    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    // Only old devices listen for the connectivity broadcast; the NetworkMonitor.register call at
    // the end of onResume runs on every API level.
    if (Build.VERSION.SDK_INT < 21) {
      registerReceiver(wifiReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }
    // Reloads the stored user each time the activity comes back to the front.
    app.loadUserInfo();

    hideSoftInput();
    if (PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy_aggree", true)) {
      MobclickAgent.onResume(this);
    }
    NetworkMonitor.register(this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    super.onStart();
    // EventBus subscriptions last from onStart to onStop, so hidden activities miss these events;
    // the register and unregister calls must stay paired.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    EventBus.getDefault().unregister(this);
  }

  /**
   * MAIN thread mode runs every handler below on the UI thread, so the hooks they call may touch
   * views.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(WeChatPayEvent event) {
    Logger.info(TAG, "onMessageEvent ActionWeChatPay... ...");
    handleWeChatPayEvent(event);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(ImageResultHolder event) {
    Logger.info(TAG, "onMessageEvent RecognizeResultEvent... ...");
    handleRecognizeResultEvent(event);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(RecognizeFinishEvent event) {
    Logger.info(TAG, "onMessageEvent RecognizeLongImageDownEvent... ...");
    handleLongImageDownEvent(event);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(NetworkStateEvent event) {
    Logger.info(TAG, "onMessageEvent NetworkChangeEvent... ...");
    // Forwards the new state; checkWifiState ignores repeats and reacts only to changes to
    // CONNECTED.
    checkWifiState(event.getState());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(OcrFailEvent event) {
    Logger.info(TAG, "onMessageEvent InitOCRAccessTokenEvent... ...");
    // A failed recognition forces a token request to the server, skipping both cached copies.
    refreshOcrToken(true);
  }

  /**
   * The loading dialog stays up while WXEntryActivity opens; onPause of this activity then
   * dismisses it.
   */
  private void startWxEntry() {
    showLoading();
    Intent intent = new Intent(this, WXEntryActivity.class);
    intent.putExtra("login", true);
    startActivity(intent);
  }

  /**
   * 启动时向服务端上报设备，并获取用户信息
   */
  private void requestAppLaunchWithUser() {
    if (!PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy_aggree", false)) {
      return;
    }
    String user_id = "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(this) + "\"";
    if (app.getCurrentUserId() > 0) {
      user_id = "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(this) + "\",\"userId\":\""
          + app.getCurrentUserId() + "\"";
    }
    // The reply reaches ApiHandler under this path and goes on to processAppLaunch.
    startRequest(apiHandler, "api/v2.user/appLaunchWithUser", RequestBuilder.build(this, user_id));
  }

  /**
   * Static with a weak reference, so a pending reply does not keep a finished activity in memory;
   * if the activity is already collected the reply is dropped.
   */
  public static class ApiHandler extends Handler {

    public final WeakReference<BaseActivity> activityRef;

    public ApiHandler(BaseActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      BaseActivity activity = activityRef.get();
      if (activity != null) {
        // Each reply closes the loading dialog before routing, even for methods not listed below.
        activity.dismissLoadingDialog();
        // Only messages with what == 1 carry data; the "method" string picks the process method,
        // and an unknown method is ignored.
        if (msg.what == 1) {
          String method = msg.getData().getString("method", "");
          String data = msg.getData().getString("data");

          if (method.equals("api/v2.user/bindWeixin")) {
            // 绑定微信
            triggerProcessWechatLoginResult(activity, data);
          } else if (method.equals("api/v2.user/loginByWeixin")) {
            //微信登录
            triggerProcessWechatLoginResult(activity, data);
          } else if (method.equals("api/v2.user/logout")) {
            // Logout replies go to processWechatLogin, which stores whatever user value the server
            // returns.
            triggerProcessWechatUser(activity, data);
          } else if (method.equals("api/v2.user/checkAppVersion")) {
            triggerProcessUpdate(activity, data);
          } else if (method.equals("api/recognize/recognizeInfo")) {
            triggerProcessRecognizeDefault(activity, data);
          } else if (method.equals("api/v2.user/appLaunchWithUser")) {
            triggerProcessAppLaunch(activity, data);
          } else if (method.equals("api/v2.order/addCoinUser")) {
            // addCoinUser replies are handled like app launch replies, so the returned user is
            // saved and the login client is checked.
            triggerProcessAppLaunch(activity, data);
          } else if (method.equals("api/recognize/recognize")) {
            triggerProcessRecognize(activity, data);
          } else if (method.equals("api/v2.token/baidu")) {
            triggerProcessOcrToken(activity, data);
          } else if (method.equals("api/v2.user/checkLoginClient")) {
            triggerProcessLoginClient(activity, data);
          }
        }
      }
    }
  }

  /**
   * Continues a share after downloadShareImage finishes; it acts only on arg1 == 1 and while the
   * activity is still alive.
   */
  public static class ShareHandler extends Handler {

    public final WeakReference<BaseActivity> activityRef;

    public ShareHandler(BaseActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      BaseActivity activity = activityRef.get();
      if (activity != null && msg.arg1 == 1) {
        activity.dismissLoadingDialog();
        switch (getShareType(activity)) {
          // Types 0 and 1 fall through to one webpage share, because shareWebpageToWechat reads
          // isWxTimeline to choose the scene.
          case SHARE_TYPE_WX_TIMELINE:
            // 朋友圈
          case SHARE_TYPE_WX_SESSION:
            // 好友
            Logger.info(TAG, "goto shareTOWX");
            triggerShareWechatWebpage(activity);
            break;
          // Type 2 shares the webpage to Weibo.
          case SHARE_TYPE_WEIBO:
            Logger.info(TAG, "goto shareTOWB");
            triggerShareWeibo(activity);
            break;
        }
      }
    }
  }

  private void shareImageToWechat() {
    // If the file cannot be decoded, the method returns without sharing and the loading dialog
    // stays as it is.
    Bitmap bmp = BitmapFactory.decodeFile(shareImagePath);
    if (bmp == null) {
      return;
    }

    WXImageObject imageObject = new WXImageObject(bmp);
    WXMediaMessage wxMessage = new WXMediaMessage();
    wxMessage.mediaObject = imageObject;
    // The thumbnail is scaled to 150x150 and then passed through ClickUtils.toThumbnail; the full
    // bitmap is recycled only after the image object and the scaled copy have been built from it.
    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
    bmp.recycle();
    thumbBmp = ClickUtils.toThumbnail(thumbBmp);
    Logger.info(TAG, "thumbBmp size :" + thumbBmp.getByteCount());
    wxMessage.thumbData = ClickUtils.toByteArray(thumbBmp, true);

    SendMessageToWX.Req req = new SendMessageToWX.Req();
    // The transaction tag is "imgshareappdata" followed by the current milliseconds, so each
    // request gets its own tag.
    req.transaction = appendTimestamp("imgshareappdata");
    req.message = wxMessage;
    req.scene = isWxTimeline ? 1 : 0;
    wxApi.sendReq(req);
  }

  /**
   * 分享微信网页
   */
  private void shareWebpageToWechat() {
    WXWebpageObject pageObject = new WXWebpageObject();
    pageObject.webpageUrl = shareWebUrl;
    WXMediaMessage wxMessage = new WXMediaMessage(pageObject);
    // 活动分享 朋友圈和好有的标题不同
    if (isWxTimeline) {
      // 朋友圈
      wxMessage.title = shareDescription;
      wxMessage.description = shareDescription;
    } else {
      wxMessage.title = shareTitle;
      wxMessage.description = shareDescription;
    }

    // The thumbnail is optional here: if the image cannot be decoded the webpage is still sent,
    // unlike the image share, which aborts.
    Bitmap bmp = BitmapFactory.decodeFile(shareImagePath);
    if (bmp != null) {
      Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
      bmp.recycle();
      wxMessage.thumbData = ClickUtils.toByteArray(ClickUtils.toThumbnail(thumbBmp), true);
    }

    SendMessageToWX.Req req = new SendMessageToWX.Req();
    req.transaction = appendTimestamp("webpage");
    req.message = wxMessage;
    req.scene = isWxTimeline ? 1 : 0;
    wxApi.sendReq(req);
    // The loading dialog closes right after the request is handed to WeChat, without waiting for a
    // result.
    dismissLoadingDialog();
  }

  /**
   * The WeChat API is created and registered again on every WeChat share; show.share.app sends a
   * webpage and every other recorded action sends an image.
   */
  private void initShareInformation() {
    Logger.info(TAG, "shareInformationInit broadcastReceiverAction : " + shareAction);
    switch (shareType) {
      // 微信朋友圈
      case SHARE_TYPE_WX_TIMELINE:
        // createWXAPI runs right before the share call, which satisfies shareImageToWechat and
        // shareWebpageToWechat needing wxApi.
        wxApi = WXAPIFactory.createWXAPI(this, APP_ID);
        wxApi.registerApp(APP_ID);
        isWxTimeline = true;
        if (shareAction.equals("com.melvivo.baimiao.show.share.app")) {
          shareWebpageToWechat();
        } else {
          shareImageToWechat();
        }
        break;
      // 微信好友
      case SHARE_TYPE_WX_SESSION:
        wxApi = WXAPIFactory.createWXAPI(this, APP_ID);
        wxApi.registerApp(APP_ID);
        isWxTimeline = false;
        if (shareAction.equals("com.melvivo.baimiao.show.share.app")) {
          shareWebpageToWechat();
        } else {
          shareImageToWechat();
        }
        break;
      // 微博
      case SHARE_TYPE_WEIBO:{
        if(shareAction.equals("com.melvivo.baimiao.show.share.app")){
          shareWebpageToWeibo();
        }else {
          shareImageToWeibo();
        }
      }
      break;
    }
  }

  /**
   * Builds the Weibo webpage object with a random UUID as its identity; if the image cannot be
   * decoded or compression fails, thumbData stays unset and the object is still returned.
   */
  private WebpageObject getWebpageObject() {
    WebpageObject mediaObject = new WebpageObject();
    mediaObject.identify = UUID.randomUUID().toString();
    mediaObject.title = shareTitle;
    mediaObject.description = shareDescription;
    Bitmap bitmap = BitmapFactory.decodeFile(shareImagePath);
    if (bitmap != null) {
      Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
      bitmap.recycle();
      Bitmap thumb = ClickUtils.toThumbnail(thumbBmp);
      ByteArrayOutputStream baos = null;
      try {
        baos = new ByteArrayOutputStream();
        // The thumbnail is stored as JPEG at quality 85.
        thumb.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        mediaObject.thumbData = baos.toByteArray();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (baos != null) {
          try {
            baos.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    mediaObject.actionUrl = shareWebUrl;
    mediaObject.defaultText = shareDescription;
    return mediaObject;
  }

  /**
   * Unlike the WeChat image share, both a 150x150 thumbnail and the full image are JPEG-encoded at
   * quality 85 into the Weibo ImageObject.
   */
  private void shareImageToWeibo() {
    if (weiboApi == null) {
      initWeiboSdk();
    }
    Bitmap bmp = BitmapFactory.decodeFile(shareImagePath);
    if (bmp == null) {
      return;
    }
    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
    thumbBmp = ClickUtils.toThumbnail(thumbBmp);

    ImageObject imageObject = new ImageObject();
    imageObject.identify = UUID.randomUUID().toString();
    ByteArrayOutputStream baos = null;
    try {
      baos = new ByteArrayOutputStream();
      thumbBmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
      imageObject.thumbData = baos.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (baos != null) {
        try {
          baos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }


    // The stream variable is reused: it is reassigned here, and the finally block closes this
    // second stream.
    try {
      baos = new ByteArrayOutputStream();
      bmp.compress(Bitmap.CompressFormat.JPEG, 85, baos);
      imageObject.imageData = baos.toByteArray();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (baos != null) {
        try {
          baos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    WeiboMultiMessage message = new WeiboMultiMessage();
    message.imageObject = imageObject;
    weiboApi.shareMessage(this, message, false);
  }

  /**
   * Builds the Weibo AuthInfo from an app key, redirect URL and permission scopes and registers
   * the app; the init callbacks ignore both success and failure.
   */
  private void initWeiboSdk() {
    // 创建微博分享接口实例
    AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://app.example",
        "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
    // The API is created from the base context, but registerApp below is given the activity.
    weiboApi = WBAPIFactory.createWBAPI(getBaseContext());
    // 将应用注册到微博客户端
    weiboApi.registerApp(this, authInfo, new SdkListener() {
      @Override
      public void onInitFailure(Exception e) {
      }

      @Override
      public void onInitSuccess() {
      }
    });
  }

  /**
   * The API is created lazily, so a webpage share works even before any activity result has
   * arrived.
   */
  private void shareWebpageToWeibo() {
    if (weiboApi == null) {
      initWeiboSdk();
    }
    WeiboMultiMessage message = new WeiboMultiMessage();
    message.mediaObject = getWebpageObject();
    weiboApi.shareMessage(this, message, false);
  }

  /**
   * 下载分享图片，缩放后交给分享处理
   */
  private void downloadShareImage() {
    showLoading();
    ImageLoader2.getInstance().load(shareImagePath, null, new ImageLoadCallback() {
      @Override
      public void onFail() {
        showToast("获取图片失败，请稍后再试~");
        dismissLoadingDialog();
      }

      @Override
      public void onSuccess(String filePath, Bitmap bitmap) {
        dismissLoadingDialog();
        setShareBitmap(BaseActivity.this, Bitmap.createScaledBitmap(bitmap, 150, 150, true));
        Message message = new Message();
        message.arg1 = 1;
        getMessageHandler(BaseActivity.this).sendMessage(message);
      }
    });
  }

  private void showVideoAdFailDialog() {
    // Button code 1 (join VIP) broadcasts bind.or.pay, which leads to login or to
    // AdvancedFeaturesActivity depending on login state.
    ClickUtils.showDialog(this, getResources().getString(R.string.dialog_tip_warning),
        getResources().getString(R.string.video_ad_load_fail), null, 2,
        getResources().getString(R.string.join_vip), getResources().getString(R.string.cancel), null,
        new Handler() {
          @Override
          public void dispatchMessage(Message msg) {
            if (msg.what == 1) {
              Intent intent = new Intent();
              intent.setAction("com.melvivo.baimiao.bind.or.pay");
              sendBroadcast(intent);
            }
          }
        });
  }

  /**
   * Analytics need privacy consent, with a missing pref counting as consent. Non-VIP ads report
   * one event; VIP ads map fromVipLoginType 110001, 110002 and 110003/110004 to three events, and
   * any other type reports nothing.
   */
  private void trackAdClick() {
    if (!PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy_aggree", true)) {
      return;
    }
    if (!isVipAd) {
      MobclickAgent.onEvent(this, "feecat_adclicks");
    } else {
      switch (fromVipLoginType) {
        case 110001:
          MobclickAgent.onEvent(this, "normal_ocr_adclicks");
          break;
        case 110002:
          MobclickAgent.onEvent(this, "batch_ocr_adclicks");
          break;
        case 110003:
          MobclickAgent.onEvent(this, "translate_adclicks");
          break;
        case 110004:
          MobclickAgent.onEvent(this, "translate_adclicks");
          break;
        default:
          break;
      }
    }
  }

  private void checkWifiState(NetworkInfo.State state) {
    // This check reads a different pref key from the other privacy checks and treats a missing
    // value as no consent.
    if (!PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy", false)) {
      return;
    }

    Logger.info(TAG, "checkWifiState......");
    // Repeats are ignored: CONNECTED followed by CONNECTED does nothing, while DISCONNECTED
    // followed by CONNECTED runs all three steps below.
    if (networkState == state) {
      return;
    }
    networkState = state;
    if (state == NetworkInfo.State.CONNECTED) {
      // The launch report runs only when no user info is held yet; the token refresh and font
      // download run on every reconnect.
      if (app.getUserInfo() == null) {
        requestAppLaunchWithUser();
      }
      refreshOcrToken(false);
      downloadPdfFontFile();
    }
  }

  private String appendTimestamp(String str) {
    // A null prefix gives just the milliseconds; otherwise they are appended, as in "webpage"
    // followed by the current milliseconds.
    return str == null ? String.valueOf(System.currentTimeMillis())
        : str + System.currentTimeMillis();
  }

  /**
   * Sends an async GET tagged with this activity and stores success or failure as a flag on the
   * application; no response body is read.
   */
  public void checkGoogleReachable() {
    MainApplication.getInstance().getHttpClient().get().url("https://www.google.com").tag(this)
        .enqueue(new HttpCallback() {
          @Override
          public void onSuccess(Object response, int code, String message, Headers headers) {
            Logger.debug(TAG, "google onSuccess");
            MainApplication.getInstance().setGoogleReachable(true);
          }

          @Override
          public void onFailure(int code, String message) {
            Logger.debug(TAG, "google onFailure");
            MainApplication.getInstance().setGoogleReachable(false);
          }
        });
  }

  /**
   * 下载中文字体文件
   */
  public void downloadPdfFontFile() {
    // Downloads only with privacy consent (missing pref counts as consent) and the storage
    // permission for this API level, and only when the font file is not already there; the
    // callbacks ignore the outcome, so a failed download is attempted again at the next reconnect.
    if (PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy_aggree", true)
        && hasPermission(getStoragePermission())) {
      Logger.debug(TAG, "downloadPdfFontFile-------------------");
      String dir = ScanExportManager.getInstance().getFontDirectory();
      // The directory is joined to the file name with no separator, so getFontDirectory must
      // return a path that ends in one.
      if (!new File(dir + "pingfangsc.ttf").exists()) {
        ImageUtils.download(this, "https://files.example/pingfangsc.ttf", dir,
            "pingfangsc", new ImageUtils.DownloadCallback() {
              @Override
              public void onStart(long totalBytes) {

              }

              @Override
              public void onProgress(long bytesWritten, long totalBytes) {

              }

              @Override
              public void onSuccess(File file) {
              }

              @Override
              public void onError(String errorMessage) {
              }
            });
      }
    }
  }

  public ActionBar getActionBarCompat() {
    return actionBar;
  }

  @SuppressLint("HandlerLeak")
  private void processUpdateInfo(String responseInfo) {
    Logger.debug(TAG, "processingUpdate : " + responseInfo);
    final UpdateInfoMain updateInfo = new Gson()
        .fromJson(responseInfo, UpdateInfoMain.class);
    // A reply that does not parse or has no value changes nothing and shows nothing.
    if (updateInfo == null || updateInfo.getValue() == null) {
      return;
    }

    String curVersion = AppUtils.getVersionName(getApplicationContext(), "com.melvivo.baimiao");
    Logger.info(TAG, "此版本---" + curVersion);
    Logger.info(TAG, "新版本---" + updateInfo.getValue().getNewVersion());

    // A negative result means the server version is newer; for example current 2.3 against 2.10
    // compares 3 with 10 and asks for an update.
    if (compareVersionNames(curVersion, updateInfo.getValue().getNewVersion()) < 0) {
      // 版本不一致需要更新
      apkNameBuilder = new StringBuilder();
      apkNameBuilder.append("appname_");
      apkNameBuilder.append(updateInfo.getValue().getNewVersion());
      apkNameBuilder.append(".apk");
      // Records on the application that an update is pending, so other code can read it after this
      // dialog closes.
      app.setNeedVersionUp(true);

      StringBuilder sb = new StringBuilder();
      sb.append("当前版本：" + curVersion + "\n");
      sb.append("更新版本：" + updateInfo.getValue().getNewVersion() + "\n\n");
      sb.append("更新内容：\n");
      String info = updateInfo.getValue().getDescription();

      if (info == null) {
        sb.append("白描有新版本啦，请升级哟。");
        info = sb.toString();
      } else {
        try {
          // The whole assembled text, header lines included, is URL-decoded, so "+" in the
          // description becomes a space and %xx sequences become characters.
          info = URLDecoder.decode(sb.append(info).toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
      Logger.info(TAG, "提示内容---" + info);

      // A silent check stops here unless the server asks for a prompt at launch.
      if (silentUpdateCheck) {
        if (!updateInfo.getValue().isForcePromptInLaunch()) {
          return;
        }
      }

      ClickUtils.showDialog(BaseActivity.this,
          "版本更新",
          info,
          null,
          2,
          null,
          null,
          new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
              // Button code 1 opens the store page; code 0 closes this activity only when the
              // update is forced.
              if (msg.what == 1) {
                ClickUtils.openMarket(BaseActivity.this, "com.melvivo.baimiao");
              } else if (msg.what == 0) {
                if (updateInfo.getValue().isForceUpdate()) {
                  finish();
                }
              }
            }
          });
    } else {
      app.setNeedVersionUp(false);
      // A silent check stays quiet when the app is current; a manual check shows a dialog with the
      // current version.
      if (silentUpdateCheck) {
        return;
      }
      ClickUtils.showDialog(this,
          "版本更新", String.format(Locale.CHINA, getResources()
              .getString(R.string.text_version_tip), curVersion),
          null, 1, null, null, new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
            }
          });
    }
  }

  /**
   * Compares dot-separated parts one by one, padding the shorter name with "0", so "1.0" equals
   * "1.0.0". Numeric parts compare as numbers; if either side is not numeric they compare as
   * strings, so "2" against "b" is negative. Both arguments must be non-null.
   */
  private static int compareVersionNames(String a, String b) {
    String[] pa = a.split("\\.");
    String[] pb = b.split("\\.");
    for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
      String x = i < pa.length ? pa[i].trim() : "0";
      String y = i < pb.length ? pb[i].trim() : "0";
      int c;
      try {
        c = Long.compare(Long.parseLong(x), Long.parseLong(y));
      } catch (NumberFormatException e) {
        c = x.compareTo(y);
      }
      if (c != 0) {
        return c;
      }
    }
    return 0;
  }

  private void processWechatLoginResult(String responseInfo) {
    Logger.debug(TAG, "wechat : " + responseInfo);
    Logger.debug(TAG, "isGotoPayAfterBindSocial : " + app.isAdEnabled());

    // A blank reply is ignored; note that the loading dialog was already closed by ApiHandler.
    if (AppUtils.isBlank(responseInfo)) {
      return;
    }

    final UserInfomation info = new Gson()
        .fromJson(responseInfo, new TypeToken<UserInfomation>() {
        }.getType());
    // A positive code is an error; 400401 offers the device manager, and any other error shows the
    // server message and still calls the hook so screens can refresh.
    if (info.getCode() > 0) {
      if (info.getCode() == 400401) {
        ClickUtils.showDialog(this,
            getResources().getString(R.string.dialog_tip_warning),
            getResources().getString(R.string.user_info_device_logout), null, 2,
            getResources().getString(R.string.user_info_device_tip), null,
            new Handler() {
              @Override
              public void dispatchMessage(Message msg) {
                // Button code 1 opens DeviceMangerActivity, passing the user id when the reply has
                // one; any other code closes this activity.
                if (msg.what == 1) {
                  // 查看设备
                  Intent intent = new Intent(BaseActivity.this, DeviceMangerActivity.class);
                  if (info.getValue() != null) {
                    intent.putExtra("targetUserId", info.getValue().getId());
                  }
                  startActivity(intent);
                } else {
                  finish();
                }
              }
            });
      } else {
        showToast(info.getMessage());
        onUserInfoUpdated();
      }
    } else {
      // On success the user is saved before the hook runs, so overrides see the new data; an open
      // LoginActivity, found by its simple name, is then closed.
      app.saveUserInfo(info.getValue());
      onUserInfoUpdated();
      if (BaseService.findActivity(LoginActivity.class.getSimpleName()) != null) {
        BaseService.findActivity(LoginActivity.class.getSimpleName()).finish();
      }
      // Consumes the flag set by the bind.or.pay branch, so the advanced features screen opens
      // once after the login that flow started.
      if (app.isAdEnabled()) {
        app.setAdEnabled(false);
        openAdvancedFeatures();
      }
    }
  }

  public void startLoginActivity() {
    startActivityForResult(new Intent(BaseActivity.this, LoginActivity.class),
        REQUEST_CODE_LOGIN);
  }

  /**
   * Returns the raw night bits, UI_MODE_NIGHT_YES, UI_MODE_NIGHT_NO or UI_MODE_NIGHT_UNDEFINED,
   * for comparison by callers.
   */
  public int getThemeMode() {
    Configuration configuration = getResources().getConfiguration();
    // 获取屏幕状态
    return configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
  }

  public void initActionBar() {
    actionBar = getSupportActionBar();
    // getSupportActionBar returns null when the theme has no action bar; the home button is then
    // left alone.
    if (actionBar == null) {
      return;
    }
    actionBar.setHomeButtonEnabled(true);
  }

  /**
   * 获取系统权限
   */
  public boolean hasPermission(@NonNull final String permission) {
    // Also returns true when the calling process holds the permission, not just this app.
    return checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  public void updateVipTip() {
    // With no cached recognition info, the info is requested and the method returns;
    // processRecognizeDefault caches the reply and calls this method again, which then builds the
    // text.
    String defaultRecognizeInfo = ClickUtils.getString(this, "data_recognize_info_default");
    if (AppUtils.isBlank(defaultRecognizeInfo)) {
      showLoading();
      startRequest(apiHandler, "api/recognize/recognizeInfo", RequestBuilder.build(this, ""));
      return;
    }

    Type type = new TypeToken<RecognizeDefaultInfo>() {
    }.getType();
    recognizeDefaultInfo = new Gson().fromJson(defaultRecognizeInfo, type);

    StringBuilder content = new StringBuilder();

    String str00 = String.format(getResources().getString(R.string.vip_tip_content_text_3),
        recognizeDefaultInfo.getValue().getDefaultRecognize().getDefaultNormal());
    // -100 replaces the formatted count with a fixed pair of strings (the _1 variant plus text_4);
    // any other value is formatted into vip_tip_content_text_3.
    String str01 = recognizeDefaultInfo.getValue().getDefaultRecognize().getDefaultNormal() == -100 ?
        getResources().getString(R.string.vip_tip_content_text_1_1) +
            getResources().getString(R.string.vip_tip_content_text_4) :
        getResources().getString(R.string.vip_tip_content_text_1) + str00;

    String str10 = String.format(getResources().getString(R.string.vip_tip_content_text_3),
        recognizeDefaultInfo.getValue().getDefaultRecognize().getDefaultBatch());
    String str11 = recognizeDefaultInfo.getValue().getDefaultRecognize().getDefaultBatch() == -100 ?
        getResources().getString(R.string.vip_tip_content_text_5_1) +
            getResources().getString(R.string.vip_tip_content_text_4) :
        getResources().getString(R.string.vip_tip_content_text_5) + str10;

    String str20 = String.format(getResources().getString(R.string.vip_tip_content_text_3),
        recognizeDefaultInfo.getValue().getDefaultRecognize().getDefaultTranslate());
    String str21 = recognizeDefaultInfo.getValue().getDefaultRecognize().getDefaultTranslate() == -100 ?
        getResources().getString(R.string.vip_tip_content_text_6_1) +
            getResources().getString(R.string.vip_tip_content_text_4) :
        getResources().getString(R.string.vip_tip_content_text_6) + str20;
    String str31;
    String str30 = getResources().getString(R.string.vip_tip_content_text_7);
    // A translate-all value of 1 selects text_8; anything else keeps text_7.
    if (recognizeDefaultInfo.getValue().getDefaultRecognize().getRecognizeTranslateAll() == 1) {
      str31 = getResources().getString(R.string.vip_tip_content_text_8);
    } else {
      str31 = str30;
    }

    // The default tier comes first, so paid levels are numbered from 2: with two levels the first
    // gets 2 and the second gets 3.
    content.append(String.format(getResources().getString(R.string.vip_tip_content_text_one),
        str01, str11, str21, str31));
    int totalCount = recognizeDefaultInfo.getValue().getLevels().size();
    for (int i = 0; i < totalCount; i++) {

      VipLevel levelItem = recognizeDefaultInfo.getValue().getLevels().get(i);

      String str0;
      String str1;
      String str2;

      str0 = String.format(getResources().getString(R.string.vip_tip_content_text_3),
          levelItem.getRecognizeNormal());
      str00 = levelItem.getRecognizeNormal() == -100 ?
          getResources().getString(R.string.vip_tip_content_text_1_1) +
              getResources().getString(R.string.vip_tip_content_text_4) :
          getResources().getString(R.string.vip_tip_content_text_1) + str0;

      str1 = String
          .format(getResources().getString(R.string.vip_tip_content_text_3),
              levelItem.getRecognizeBatch());
      str10 = levelItem.getRecognizeBatch() == -100 ?
          getResources().getString(R.string.vip_tip_content_text_5_1) +
              getResources().getString(R.string.vip_tip_content_text_4) :
          getResources().getString(R.string.vip_tip_content_text_5) + str1;

      str2 = String
          .format(getResources().getString(R.string.vip_tip_content_text_3),
              levelItem.getRecognizeTranslate());
      str20 = levelItem.getRecognizeTranslate() == -100 ?
          getResources().getString(R.string.vip_tip_content_text_6_1) +
              getResources().getString(R.string.vip_tip_content_text_4) :
          getResources().getString(R.string.vip_tip_content_text_6) + str2;

      str30 = getResources().getString(R.string.vip_tip_content_text_7);
      if (levelItem.getRecognizeTranslateAll() == 1) {
        str31 = getResources().getString(R.string.vip_tip_content_text_8);
      } else {
        str31 = str30;
      }

      // 最后一个结尾标点不一样
      if (i == totalCount - 1) {
        if (levelItem.getRecognizeNormal() == -100 && levelItem.getRecognizeBatch() == -100
            && levelItem.getRecognizeTranslate() == -100
            && levelItem.getRecognizeTranslateAll() == 1) {
          content.append(String.format(getResources().getString(R.string.vip_tip_content_text_three),
              i + 2, levelItem.getYearPrice()));
        } else {
          content.append(String.format(getResources().getString(R.string.vip_tip_content_text_two_end),
              i + 2, levelItem.getYearPrice(), str00, str10, str20, str31));
        }
        content.append(getResources().getString(R.string.text_period));
      } else {
        content.append(String.format(getResources().getString(R.string.vip_tip_content_text_two),
            i + 2, levelItem.getYearPrice(), str00, str10, str20, str31));
      }
    }
    // The text is built even when no view is attached; only the final setText depends on
    // vipTipView.
    if (vipTipView != null) {
      final String html = content.toString();
      vipTipView.setText(html);
    }
  }

  public void downloadAvatar() {
    showLoading();
    // The target is the app cache directory plus the last path segment of the avatar URL.
    String targetFilePath = getCacheDir() + "/" + AppUtils
        .getLastPathSegment(userFace);
    ImageLoader2.getInstance().load(userFace, targetFilePath, new ImageLoadCallback() {
      @Override
      public void onFail() {
        showToast("获取图片失败，请稍后再试~");
        dismissLoadingDialog();
      }

      @Override
      public void onSuccess(String filePath, Bitmap avatar) {
        dismissLoadingDialog();
        // A successful load replaces userFace with a local path through setImageFile.
        triggerSetImageFile(BaseActivity.this, new File(filePath));
      }
    });
  }

  private void setImageFile(File file) {
    // The date directory and the file name are joined directly, so getDateDirPath must end with a
    // separator.
    cacheDir = AppUtils.getDateDirPath();
    userFace = cacheDir + AppUtils
        .getLastPathSegment(file.getAbsolutePath());
  }

  public void shareText(String title, String subject, String text) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, text);
    // NEW_TASK lets the chooser start from any context; the chooser title comes from the first
    // argument.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(Intent.createChooser(intent, title));
  }

  /**
   * 退出账号
   */
  public void requestLogout() {
    showLoading();
    // The body carries the user id and device id; the reply goes through triggerProcessWechatUser
    // to processWechatLogin.
    String user_id =
        "\"userId\":\"" + app.getCurrentUserId() +
            "\",\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(this) + "\"";
    startRequest(apiHandler, "api/v2.user/logout", RequestBuilder.build(this, user_id));
  }

  /**
   * Picks the permission that downloadPdfFontFile checks, according to the API level.
   */
  public String getStoragePermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Android 13 (API 33) 及以上版本使用 READ_MEDIA_IMAGES
        return Manifest.permission.READ_MEDIA_IMAGES;
      } else {
        // Android 10 (API 29) 到 Android 12 (API 32)
        return Manifest.permission.READ_EXTERNAL_STORAGE;
      }
    }
    // Android 10 以下版本使用 WRITE_EXTERNAL_STORAGE
    return Manifest.permission.WRITE_EXTERNAL_STORAGE;
  }

  public void copyText(String text) {
    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
    // The clip label is fixed; only the text argument changes what the user can paste.
    ClipData clipData = ClipData.newPlainText("simple text", text);
    clipboardManager.setPrimaryClip(clipData);
  }

  public void showToast(final String msg) {
    // Posted to the UI thread so that network and loader callbacks can call it directly.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ToastUtils.show(msg);
      }
    });
  }

  public void showVipLoginDialog(int vipTipType) {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    // Any dialog already shown under this tag is removed in the same transaction, so only one VIP
    // login dialog exists at a time.
    Fragment prev = getSupportFragmentManager().findFragmentByTag("vipLoginFragment");
    if (prev != null) {
      ft.remove(prev);
    }
    // Adding to the back stack lets Back undo the transaction and dismiss the dialog.
    ft.addToBackStack(null);
    DialogVipLoginFragment dialogFragment;
    dialogFragment =
        DialogVipLoginFragment.newInstance(app,
            app.getUserInfo() != null && app.getUserInfo().isLogin(), vipTipType);
    dialogFragment.show(ft, "vipLoginFragment");
  }

  private void setTranslucentStatus(boolean on) {
    // Sets or clears only the translucent status bit with a bitwise OR or AND-NOT, leaving the
    // other window flags alone.
    Window windows = getWindow();
    WindowManager.LayoutParams attrs = windows.getAttributes();
    if (on) {
      attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
    } else {
      attrs.flags &= (~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
    windows.setAttributes(attrs);
  }

  /**
   * Keeps the screen on while this activity is shown (or stops doing so).
   */
  public void setScreenAlwaysOn(boolean on) {
    if (on) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  public void setTranslucentSystemBars(boolean on) {
    Window windows = getWindow();
    WindowManager.LayoutParams attrs = windows.getAttributes();
    // Sets or clears both the status and navigation translucency bits together, then writes the
    // attributes back so the window applies them.
    if (on) {
      attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
      attrs.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
    } else {
      attrs.flags &= (~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      attrs.flags &= (~WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }
    windows.setAttributes(attrs);
  }

  /**
   * 文件分享
   */
  public void shareFileChooser(String title, String subject, String utf8Path) {
    Uri uri;
    // From API 24 a content URI comes from the app's FileProvider authority; earlier versions use
    // a plain file URI.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      uri = FileProvider.getUriForFile(BaseActivity.this,
          "com.melvivo.baimiao.fileProvider", new File(utf8Path));
    } else {
      uri = Uri.fromFile(new File(utf8Path));
    }

    // The extension is the text after the last dot, for example "doc/a.pdf" gives "pdf" and
    // application/pdf; a path with no dot gives the whole path, and the MIME type then comes back
    // null.
    String fileExtension = utf8Path.substring(utf8Path.lastIndexOf(".") + 1);
    String mimeType =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    intent.setType(mimeType);
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(Intent.createChooser(intent, title));
  }

  public void checkAppVersion(boolean silentCheck) {
    // Makes sure the public Downloads folder exists before any update work.
    File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    if (!downloadFolder.exists()) {
      downloadFolder.mkdir();
    }
    // While an update download is running, no new version check is sent; the user sees a toast and
    // the loading dialog is closed.
    if (app.isDownloading()) {
      showToast("正在下载更新...");
      dismissLoadingDialog();
    } else {
      silentUpdateCheck = silentCheck;
      startRequest(apiHandler, "api/v2.user/checkAppVersion", RequestBuilder.build(this, ""));
    }
  }

  /**
   * 由微信返回的数据
   */
  private void processWxLoginBundle(Bundle data) {
    loginType = "wx_login";
    // The WeChat fields are copied into both the generic and the wx* fields, the lifetime is fixed
    // at 7200 seconds, and then the avatar is downloaded into the cache.
    nickname = data.getString("nickname");
    wxNickname = nickname;
    unionId = data.getString("unionid");
    wxUnionId = unionId;
    userFace = data.getString("userFace");
    wxToken = data.getString("token");
    tokenExpireSeconds = 7200;
    Logger.debug(TAG, "uid:" + unionId + ",昵称：" + wxNickname + ", user_face : " + userFace);
    downloadAvatar();
  }

  /**
   * Hook run on the refresh_data broadcast; the base version only logs.
   */
  public void refreshData() {
    Logger.info(TAG, "refreshData()");
  }

  public void shareAppSucceed() {
    // Consumes the flag stored by the show.share.app branch; it is reset to false on every path
    // once it is read as true, so one share sends at most one bonus request.
    boolean fromVipLogin = PrefsHelper.getBoolean("tool_share_to_add_recognize", false);
    Logger.info(TAG, "shareAppSucceed fromVipLogin : " + fromVipLogin);
    if (fromVipLogin) {
      // The bonus is requested only when user info exists and its remaining share count is above
      // 0; the add_one pref is set before the request, whose reply updates the counts in
      // processRecognize.
      if (app.getUserInfo() != null && app.getUserInfo().getRecognize().getRemainShare() > 0) {
        PrefsHelper.putBoolean("tool_share_to_add_recognize_add_one", true);
        String fields = "\"userId\":\"" + app.getCurrentUserId() + "\", \"recognizeType\":\"share\"";
        startRequest(apiHandler, "api/recognize/recognize", RequestBuilder.build(this, fields));
      }
      PrefsHelper.putBoolean("tool_share_to_add_recognize", false);
    }
  }

  public void openFile(String title, String subject, String filePath) {
    Uri uri;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      uri = FileProvider.getUriForFile(BaseActivity.this,
          "com.melvivo.baimiao.fileProvider", new File(filePath));
    } else {
      uri = Uri.fromFile(new File(filePath));
    }

    String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
    String mimeType =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);

    // If no app can open the file, startActivity throws and a toast is shown instead of a crash.
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
          Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      intent.setDataAndType(uri, mimeType);
      startActivity(intent);
    } catch (Exception exception) {
      showToastRes(R.string.tip_file_open_fail);
      Logger.debug(exception);
    }
  }

  public void showToastRes(final int msg) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ToastUtils.show(msg);
      }
    });
  }

  public void showLoading() {
    try {
      if (loadingDialog != null) {
        loadingDialog.show();
      }
    } catch (Exception e) {
    }
  }

  public void dismissLoadingDialog() {
    try {
      if (loadingDialog != null) {
        loadingDialog.dismiss();
      }
    } catch (Exception e) {
    }
  }

  public void hideSoftInput() {
    // Uses the decor view's window token, so the keyboard closes whichever view holds focus.
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm == null) {
      return;
    }
    imm.isActive();
    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
  }

  private void requestAddCoinUser() {
    String user_id = "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(this) + "\",\"userId\":\"" +
        app.getCurrentUserId() + "\"";
    // Its reply goes through the app launch handler, which saves the returned user.
    startRequest(apiHandler, "api/v2.order/addCoinUser", RequestBuilder.build(this, user_id));
  }

  private void openAdvancedFeatures() {
    Intent intent = new Intent(BaseActivity.this, AdvancedFeaturesActivity.class);
    startActivity(intent);
  }

  public void loginByWeixin(String code) {
    // The fields are built before the blank check, but a blank code sends no request.
    String fields =
        "\"code\":\"" + code + "\",\"userId\":\"" + app.getCurrentUserId()
            + "\",\"type\":\"weixin\"";
    Logger.info(TAG, "loginByWeixin userId : " + app.getCurrentUserId());

    if (AppUtils.isBlank(code)) {
      return;
    }

    // A logged-in user binds WeChat to the account, otherwise WeChat logs in; both replies reach
    // processWechatLoginResult.
    String qq_api_url = app.isUserLoggedIn() ?
        "api/v2.user/bindWeixin" : "api/v2.user/loginByWeixin";

    startRequest(apiHandler, qq_api_url, RequestBuilder.build(this, fields));
  }

  /**
   * 刷新识别授权token
   *
   * @param force true:强制从服务端获取
   */
  public void refreshOcrToken(boolean force) {
    // The OCR engine is initialised on every call; offline mode or a failed signature check then
    // clears the token and sends no request.
    OcrEngineSelector.getInstance(this).init();
    if (app.isOffline()) {
      app.setOcrTokenInfo(null);
      return;
    }
    if (!NingSignature.checkSignature()) {
      app.setOcrTokenInfo(null);
      return;
    }
    // 根据时间戳检查是否过期
    if (!force) {
      // The in-memory token is kept when its expiry has 10 digits (seconds), lies in the future
      // and its access token is not blank; a 13-digit millisecond value fails the length check.
      if (app.getOcrToken() != null
          && Integer.valueOf(app.getOcrToken().getValue().getExpires_time()).toString()
          .length() == 10
          && app.getOcrToken().getValue().getExpires_time() > (System.currentTimeMillis() / 1000)
          && !AppUtils.isBlank(app.getOcrToken().getValue().getAccess_token())) {
        return;
      }
      // Otherwise the copy in prefs is tested the same way and adopted if it passes; a cached
      // value that does not parse is cleared.
      String info = ClickUtils.getString(MainApplication.getInstance(), "data_ocr_token");
      if (!AppUtils.isBlank(info)) {
        OCRTokenInfo tokenInfo = new Gson()
            .fromJson(info, OCRTokenInfo.class);
        if (tokenInfo != null && tokenInfo.getValue() != null) {
          if (Integer.valueOf(tokenInfo.getValue().getExpires_time()).toString()
              .length() == 10
              && tokenInfo.getValue().getExpires_time() > (System.currentTimeMillis() / 1000)
              && !AppUtils.isBlank(tokenInfo.getValue().getAccess_token())) {
            app.setOcrTokenInfo(tokenInfo);
            return;
          }
        } else {
          // 数据解析错误
          app.setOcrTokenInfo(null);
        }
      }
      // Reaching here means neither copy passed, so the token is cleared and a new one is
      // requested.
      app.setOcrTokenInfo(null);
    } else {
      app.setOcrTokenInfo(null);
    }
    // The request sends the client id and device id; processOcrToken stores the reply.
    String user_id =
        "\"clientId\":\"" + TranslateConfig.CLIENT_ID + "\",\"imei\":\"" +
            DeviceIdHelper.getInstance().getDeviceId(this) + "\"";
    startRequest(apiHandler, "api/v2.token/baidu", RequestBuilder.build(this, user_id));
  }

  public void startRequest(Handler handler, String action, String param) {
    // The last argument is always 1; replies reach the handler passed in, and ApiHandler reads
    // their "method" and "data" entries.
    requestTask = new ApiRequest(handler, action, param, 1);
    requestTask.execute();
  }

  /**
   * 图片分享
   */
  public void shareImages(String title, String subject, ArrayList<String> filePathList) {
    // An empty list returns before any intent is built; a null list throws here.
    if (filePathList.size() == 0) {
      return;
    }

    ArrayList<Uri> list = new ArrayList<>();
    for (String path : filePathList) {
      Uri uri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // From API 24 each path becomes a URI through ImageUtils, earlier versions use file URIs,
        // and all URIs go into one ACTION_SEND_MULTIPLE intent.
        uri = ImageUtils.getUriForFile(BaseActivity.this, new File(path));
      } else {
        uri = Uri.fromFile(new File(path));
      }
      list.add(uri);
    }

    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    intent.setType("image/*");
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
    startActivity(Intent.createChooser(intent, title));
  }

  /**
   * 识别结果事件，由子类处理
   */
  public void handleRecognizeResultEvent(ImageResultHolder event) {

  }

  /**
   * 微信支付结果返回
   */
  public void handleWeChatPayEvent(WeChatPayEvent event) {

  }

  /**
   * Hook called on the main thread for each RecognizeFinishEvent; the base version does nothing.
   */
  public void handleLongImageDownEvent(RecognizeFinishEvent event) {

  }

  /**
   * 更新用户信息
   */
  public void onUserInfoUpdated() {
  }

  /**
   * The raw reply is cached only when it parses and its code is 0 or below, and the tip is then
   * rebuilt from that cache.
   */
  private void processRecognizeDefault(String data) {
    Logger.debug(TAG, "recognizeInfo : " + data);
    if (AppUtils.isBlank(data)) {
      return;
    }
    Type type = new TypeToken<RecognizeDefaultInfo>() {
    }.getType();
    RecognizeDefaultInfo recognizeDefaultInfo = new Gson().fromJson(data, type);
    if (recognizeDefaultInfo != null && recognizeDefaultInfo.getCode() <= 0) {
      ClickUtils.putString(this, "data_recognize_info_default", data);
      updateVipTip();
    }
  }

  /**
   * Handles both app launch and addCoinUser replies; an error code shows the server message and
   * stops.
   */
  private void processAppLaunch(String responseInfo) {
    Logger.debug(TAG, "launch base_activity : " + responseInfo);
    if (AppUtils.isBlank(responseInfo)) {
      return;
    }
    final UserInfomation info = new Gson()
        .fromJson(responseInfo, new TypeToken<UserInfomation>() {
        }.getType());
    if (info.getCode() > 0) {
      showToast(info.getMessage());
      return;
    }

    app.saveUserInfo(info.getValue());

    // 检测用户是否多端登录
    checkLoginClient();

    onUserInfoUpdated();
  }

  /**
   * Unlike processWechatLoginResult, this path closes no login screen and does not check the
   * advanced features flag.
   */
  private void processWechatLogin(String data) {
    dismissLoadingDialog();
    Logger.debug(TAG, "wechat : " + data);
    if (AppUtils.isBlank(data)) {
      return;
    }
    UserInfomation info = new Gson()
        .fromJson(data, new TypeToken<UserInfomation>() {
        }.getType());
    if (info.getCode() > 0) {
      showToast(info.getMessage());
      return;
    }
    app.saveUserInfo(info.getValue());
    onUserInfoUpdated();
  }

  private void processRecognize(String data) {
    Logger.debug(TAG, "recognize : " + data);
    if (AppUtils.isBlank(data)) {
      return;
    }
    RecognizeInfo recognizeInfo = new Gson()
        .fromJson(data, new TypeToken<RecognizeInfo>() {
        }.getType());
    if (recognizeInfo.getCode() > 0) {
      return;
    }
    // The recognize counts are written into the current user info and saved, so user info must
    // already exist when this reply arrives.
    UserInfo userInfo = app.getUserInfo();
    userInfo.setRecognize(recognizeInfo.getValue());
    app.saveUserInfo(userInfo);
  }

  /**
   * 验证登录
   */
  public void checkLoginClient() {
    // The user id is added only when the application reports a logged-in user.
    String user_id = "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(this) + "\"";
    if (app.isUserLoggedIn()) {
      user_id = "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(this) + "\",\"userId\":\""
          + app.getCurrentUserId() + "\"";
    }
    startRequest(apiHandler, "api/v2.user/checkLoginClient", RequestBuilder.build(this, user_id));
  }

  private void processOcrToken(String data) {
    Logger.debug(TAG, "processingDataToken");
    if (AppUtils.isBlank(data)) {
      showToastRes(R.string.token_get_error);
      app.setOcrTokenInfo(null);
      return;
    }
    OCRTokenInfo tokenInfo = new Gson()
        .fromJson(data, OCRTokenInfo.class);
    // A parsed reply with code 1001 is ignored and leaves the current token as it is.
    if (tokenInfo != null && tokenInfo.getValue() != null) {
      if (tokenInfo.getCode() == 1001) {
        return;
      }
      // 以当前时间加有效秒数计算过期时间
      tokenInfo.getValue().setExpires_time(
          (int) (System.currentTimeMillis() / 1000L) + tokenInfo.getValue().getExpires_in());
      app.setOcrTokenInfo(tokenInfo);
      // The token is stored in memory and in prefs, then OcrTokenUpdateEvent tells subscribers
      // that a new token is ready.
      ClickUtils.putString(MainApplication.getInstance(), "data_ocr_token",
          new Gson().toJson(tokenInfo, OCRTokenInfo.class));
      EventBus.getDefault().post(new OcrTokenUpdateEvent());
    } else {
      showToastRes(R.string.token_get_error);
      app.setOcrTokenInfo(null);
    }
  }

  private void processLoginClient(String data) {
    Logger.debug(TAG, "processingDataLoginClient : " + data);
    if (AppUtils.isBlank(data)) {
      return;
    }
    DeviceMangerInfo deviceMangerInfo = new Gson()
        .fromJson(data, DeviceMangerInfo.class);
    // A type of 0 in the reply logs the user out through requestLogout.
    if (deviceMangerInfo != null && deviceMangerInfo.getValue() != null &&
        deviceMangerInfo.getValue().getType() == 0) {
      this.requestLogout();
    }
  }

  /**
   * The trigger*, get* and static set* methods below let the static handlers and anonymous classes
   * reach private members; each forwards to one member, and the setters return the value they were
   * given.
   */
  public static void triggerAppLaunch(BaseActivity tmpClass) {
    tmpClass.requestAppLaunchWithUser();
  }

  public static void triggerWxLogin(BaseActivity tmpClass) {
    tmpClass.startWxEntry();
  }

  public static ShareHelper.ShareCallback getShareCallback(BaseActivity tmpClass) {
    return tmpClass.shareCallback;
  }

  public static void triggerAdvancedFeatures(BaseActivity tmpClass) {
    tmpClass.openAdvancedFeatures();
  }

  public static ShareDialog getShareDialog(BaseActivity tmpClass) {
    return tmpClass.shareDialog;
  }

  public static void triggerProcessRecognize(BaseActivity tmpClass, String data) {
    tmpClass.processRecognize(data);
  }

  public static void triggerProcessOcrToken(BaseActivity tmpClass, String data) {
    tmpClass.processOcrToken(data);
  }

  public static void triggerProcessLoginClient(BaseActivity tmpClass, String data) {
    tmpClass.processLoginClient(data);
  }

  public static String setShareWebUrl(BaseActivity tmpClass, String shareWebUrl) {
    tmpClass.shareWebUrl = shareWebUrl;
    return shareWebUrl;
  }

  public static String setShareImageUrl(BaseActivity tmpClass, String shareImagePath) {
    tmpClass.shareImagePath = shareImagePath;
    return shareImagePath;
  }

  public static String setShareTitle(BaseActivity tmpClass, String shareTitle) {
    tmpClass.shareTitle = shareTitle;
    return shareTitle;
  }

  public static String setShareDescription(BaseActivity tmpClass, String shareDescription) {
    tmpClass.shareDescription = shareDescription;
    return shareDescription;
  }

  public static String setShareAction(BaseActivity tmpClass, String shareAction) {
    tmpClass.shareAction = shareAction;
    return shareAction;
  }

  public static int setFromVipLoginType(BaseActivity tmpClass, int fromVipLoginType) {
    tmpClass.fromVipLoginType = fromVipLoginType;
    return fromVipLoginType;
  }

  public static void triggerProcessWechatUser(BaseActivity tmpClass, String data) {
    tmpClass.processWechatLogin(data);
  }

  public static void triggerProcessUpdate(BaseActivity tmpClass, String data) {
    tmpClass.processUpdateInfo(data);
  }

  public static void triggerProcessRecognizeDefault(BaseActivity tmpClass, String data) {
    tmpClass.processRecognizeDefault(data);
  }

  public static void triggerProcessAppLaunch(BaseActivity tmpClass, String data) {
    tmpClass.processAppLaunch(data);
  }

  public static void triggerShareWechatWebpage(BaseActivity tmpClass) {
    tmpClass.shareWebpageToWechat();
  }

  public static void triggerShareWeibo(BaseActivity tmpClass) {
    tmpClass.shareWebpageToWeibo();
  }

  public static ShareHandler getMessageHandler(BaseActivity tmpClass) {
    return tmpClass.messageHandler;
  }

  public static int getShareType(BaseActivity activity) {
    return activity.shareType;
  }

  public static void triggerInitShareInformation(BaseActivity tmpClass) {
    tmpClass.initShareInformation();
  }

  public static ShareDialog setShareDialog(BaseActivity tmpClass, ShareDialog shareDialog) {
    tmpClass.shareDialog = shareDialog;
    return shareDialog;
  }

  public static int setShareType(BaseActivity tmpClass, int shareType) {
    tmpClass.shareType = shareType;
    return shareType;
  }

  public static void triggerProcessWechatLoginResult(BaseActivity tmpClass, String data) {
    tmpClass.processWechatLoginResult(data);
  }

  public static void triggerWxLoginBundle(BaseActivity tmpClass, Bundle data) {
    tmpClass.processWxLoginBundle(data);
  }

  public static void triggerSetImageFile(BaseActivity tmpClass, File imageFile) {
    tmpClass.setImageFile(imageFile);
  }

  /**
   * Stores the 150x150 copy made in downloadShareImage and returns it unchanged.
   */
  public static Bitmap setShareBitmap(BaseActivity tmpClass, Bitmap shareBitmap) {
    tmpClass.shareBitmap = shareBitmap;
    return shareBitmap;
  }
}
