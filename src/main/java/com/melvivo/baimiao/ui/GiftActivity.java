/*
 * Runs a screen for buying a one-year membership as a gift: membership levels appear as buy
 * buttons in a list header, and the user's given coupons are listed below with paging and
 * pull-to-refresh. Tapping a level creates an order on the server and opens a payment dialog; a
 * PayEvent then picks Alipay, WeChat Pay or Google Play billing, and each path ends by checking or
 * reporting the order and reloading the user. Server replies come back through GiftHandler as
 * message 1 with the request method name, which routes them to the matching process method. The
 * fields levelId, orderInfo, orderPending and pollCount carry one purchase across these
 * asynchronous steps, so the payment requests expect an order to exist already.
 */
package com.melvivo.baimiao.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tjhello.lib.billing.base.info.BillingEasyResult;
import com.tjhello.lib.billing.base.info.ProductConfig;
import com.tjhello.lib.billing.base.info.ProductInfo;
import com.tjhello.lib.billing.base.info.PurchaseHistoryInfo;
import com.tjhello.lib.billing.base.info.PurchaseInfo;
import com.tjhello.lib.billing.base.listener.BillingEasyListener;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.AliPayResult;
import com.melvivo.baimiao.domain.AlipayInfo;
import com.melvivo.baimiao.domain.CouponInfo;
import com.melvivo.baimiao.domain.OrderInfo;
import com.melvivo.baimiao.domain.RecognizeDefaultInfo;
import com.melvivo.baimiao.domain.UserInfomation;
import com.melvivo.baimiao.domain.VipLevel;
import com.melvivo.baimiao.domain.Wxpay;
import com.melvivo.baimiao.domain.WxpayInfo;
import com.melvivo.baimiao.service.BaseService;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.PayEvent;
import androidx.fragment.app.DialogFragment;
import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.ConfirmDialog;
import unnamed.CouponAdapter;
import unnamed.DeviceIdHelper;
import androidx.fragment.app.FragmentTransaction;
import unnamed.Logger;
import unnamed.OnItemClickListener;
import com.melvivo.baimiao.ui.fragment.DialogPayFragment;
import unnamed.PurchaseManager;
import unnamed.RequestBuilder;
import unnamed.WeChatPayEvent;

/**
 * 会员
 */
public class GiftActivity extends BaseActivity implements View.OnClickListener{
    public static final String LOG_TAG = GiftActivity.class.getSimpleName();
    public SwipeRecyclerView recyclerView;
    public CouponInfo couponInfo;
    public CouponAdapter couponAdapter;
    /**
     * Set to true only when WeChat Pay reports a cancel; together with lastLevelId it lets a
     * second tap on the same level reopen the payment dialog for the order that is still open.
     */
    public boolean orderPending = false;
    /**
     * Level id of the most recent order request, compared with levelId in onClick to decide
     * whether the open order can be reused.
     */
    public long lastLevelId = 0;
    /**
     * Level chosen by the last button tap, parsed from the button tag; every later payment request
     * and the Google product choice read it.
     */
    public long levelId;
    /**
     * Replaced by each order reply (creation and status checks); its id is sent with every
     * payment, status and Google report request.
     */
    public OrderInfo orderInfo;
    public LinearLayout vipTipContainer;
    /**
     * Number of order status replies seen since the current payment succeeded; it is reset to 0
     * before the first check is scheduled.
     */
    public int pollCount = 0;
    public static final int POLL_WHAT = 1002;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Cursor sent with the coupon request: 0 loads the first page and replaces the list, and
     * higher values append.
     */
    public int couponPage = 0;
    public boolean hasMoreCoupons = true;
    /**
     * Blocks overlapping load-more requests; it is set before the request and cleared in
     * appendTimestamp on every reply path.
     */
    public boolean loadingCoupons = false;
    /**
     * Created with the activity so that delayed poll messages and SDK results all land on this one
     * handler.
     */
    public final GiftHandler handler = new GiftHandler(this);

    @Override
    public void initActionBar(){
        super.initActionBar();
        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowCustomEnabled(false);
        getActionBarCompat().setTitle(R.string.gift_title);
    }

    @Override
    public void onUserInfoUpdated(){
        // If there is no user info after the base update, a launch broadcast is sent; the level
        // buttons are rebuilt either way.
        super.onUserInfoUpdated();
        Logger.debug(LOG_TAG, "initUser-------------");
        if (app.getUserInfo() == null) {
            Intent intent = new Intent();
            intent.setAction("com.melvivo.baimiao.app_launch");
            sendBroadcast(intent);
        }
        updateVipTip();
    }

    @Override
    public void updateVipTip(){
        super.updateVipTip();
        // With no level data, the method looks for the cached recognize info; if that is blank it
        // fetches it and stops, and processWechatLoginResult stores the reply and calls back in
        // here.
        if (recognizeDefaultInfo == null ||
                recognizeDefaultInfo.getValue() == null) {
            String rdi = ClickUtils.getString(this, "data_recognize_info_default");
            if (AppUtils.isBlank(rdi)) {
                startRequest(handler, "api/recognize/recognizeInfo", RequestBuilder.build(this, ""));
                return;
            }
        }
        // Clears the old buttons first so that repeated calls (each onResume, each user refresh)
        // do not stack duplicate buttons.
        vipTipContainer.removeAllViews();
        int sz = recognizeDefaultInfo.getValue().getLevels().size();
        // One button per level, in list order; each button's tag holds the level id that onClick
        // reads back.
        for (int i = 0; i < sz; i++) {
            VipLevel vipLevel = recognizeDefaultInfo.getValue().getLevels().get(i);
            addVipLevelButton(vipLevel);
        }
    }

    @Override
    public void onBackPressed(){
        // finish() runs after the default back handling so that the screen closes.
        super.onBackPressed();
            finish();
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        // Rapid repeat taps are dropped before any branch runs, so a double tap cannot create two
        // orders.
        if (ClickUtils.isFastClick()) {
            return;
        }
        if (vId == R.id.item_promotion_q) {
            Intent i = new Intent(GiftActivity.this, WebViewActivity.class);
            i.putExtra("links", "https://app.example/whatisyouhui.html");
            i.putExtra("title", getResources().getString(R.string.setting_promotion));
            startActivity(i);
        } else if (v instanceof Button) {
            // A guest gets the login prompt instead of an order.
            if (!app.isUserLoggedIn()) {
                initWeiboSdk();
                return;
            }
            // The tag is the level id; AppUtils.parseLongSafe turns the text back into a long.
            String vt = v.getTag().toString();
            levelId = AppUtils.parseLongSafe(vt);
            Logger.debug(LOG_TAG, "levelId : " + levelId);
            // Reuses the existing order only if WeChat Pay was cancelled, the same level is tapped
            // again and the server still reports the order as created; for example, a cancel on
            // level 3 followed by another tap on level 3 reopens the dialog with no new order.
            if (orderPending && lastLevelId == levelId && orderInfo != null &&
                    orderInfo.getValue().getStatus().equals("created")) {
                fetchShareImage();
                return;
            }
            lastLevelId = levelId;
            // Body fields for a gift order of one year of the chosen level; RequestBuilder.build
            // receives this key-value fragment, and the reply goes to processAppLaunch.
            String content = "\"userId\":\"" + app.getCurrentUserId() + "\"," +
                    "\"targetId\":\"" + levelId + "\"," +
                    "\"targetType\":\"vip\"," +
                    "\"unit\":\"year\"," +
                    "\"duration\":\"" + 1 + "\"," +
                    "\"type\":\"new\"," +
                    "\"isGive\":" + 1;
            startRequest(handler, "order_show_app", RequestBuilder.build(this, content));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers with BaseService under the log tag before the layout is set.
        super.onCreate(savedInstanceState);
        BaseService.register(this, LOG_TAG);
        setContentView(R.layout.activity_gift);

        refreshLayout = findViewById(R.id.refresh_layout);
        recyclerView = findViewById(R.id.recycler);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary_light);

        refreshLayout.setOnRefreshListener(refreshListener);
        // Load-more pages come through loadMoreListener, and pull-to-refresh goes to
        // refreshListener.
        recyclerView.useDefaultLoadMore();
        recyclerView.setLoadMoreListener(loadMoreListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The level buttons live in a header view so that they scroll with the coupon list;
        // vipTipContainer is the container that updateVipTip fills.
        View headerView = getLayoutInflater().inflate(R.layout.ui_gift_header, recyclerView, false);
        vipTipContainer = headerView.findViewById(R.id.vip_tip_content_ll);
        recyclerView.addHeaderView(headerView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WeChatPayEvent event) {
        Logger.debug(LOG_TAG, "onMessageEvent ActionWeChatPay... ...");
        // WeChat Pay results come through this event; handleWeChatPayEvent decides between
        // failure, cancel and polling.
        handleWeChatPayEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PayEvent event) {
        Logger.debug(LOG_TAG, "onMessageEvent ActionWeChatPay... ...");
        // Handles the payment method choice and starts the matching payment request.
        handlePayEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button acts like back.
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen reloads the levels and restarts coupon paging at the first
        // page, so coupons paid for or used elsewhere show up.
        onUserInfoUpdated();
        couponPage = 0;
        openAdvancedFeatures();
    }

   @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The billing listener is removed whenever the screen stops, so purchase results are only
        // handled while it is visible.
        PurchaseManager.removeListener(billingListener);
    }

    /**
     * Shows the login prompt; the positive button sends the login dialog broadcast, and cancel
     * closes the dialog and hides the keyboard.
     */
    private void initWeiboSdk(){
        View layoutLogin = View.inflate(this, R.layout.ui_login_tip, null);
        ConfirmDialog builder = new ConfirmDialog(this);
        builder.setCancelable(true);
        builder.create();
        builder.setView(layoutLogin);
        builder.setPositiveButton(getResources().getString(R.string.login_tip_button_text), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                Intent intent = new Intent();
                intent.setAction("com.melvivo.baimiao.logindialog");
                sendBroadcast(intent);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                hideSoftInput();
            }
        });
        builder.show();
        // The window exists once the dialog is shown; clearing FLAG_ALT_FOCUSABLE_IM lets the soft
        // keyboard appear for input inside the dialog.
        Window window = builder.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Opens the payment dialog for the current order; if an earlier payment dialog is still
     * attached it is removed in the same transaction, so only one is ever showing.
     */
    private void fetchShareImage(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("paymentDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding to the back stack lets the back key close the dialog alone and not the screen.
        ft.addToBackStack(null);
        DialogFragment fragment = DialogPayFragment.newInstance(false);
        // With no network the transaction is never committed, so nothing is shown or removed.
        if (ClickUtils.isNetworkAvailable(this)) {
            fragment.show(ft, "paymentDialog");
        }
    }

    private void addVipLevelButton(VipLevel vipLevel){
        // 10 dp is converted to pixels for the left, top and right margins of each button.
        int pad = AppUtils.dpToPx(this, 10);
        Button btnLevel = new Button(this);
        btnLevel.setTextSize(16);
        btnLevel.setTextColor(getResources().getColor(android.R.color.white));
        String vLevel = String.format(getResources().getString(R.string.gift_vip_level_buy), vipLevel.getName());
        btnLevel.setText(vLevel);
        btnLevel.setBackgroundResource(R.drawable.bg_border_corner_primary);
        // The tag carries the level id; onClick reads it with toString() and parses it.
        btnLevel.setTag(vipLevel.getId());
        btnLevel.setEnabled(true);
        btnLevel.setOnClickListener(this);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mlp.setMargins(pad, pad, pad, 0);
        vipTipContainer.addView(btnLevel, mlp);
    }

    private void handlePayEvent(PayEvent event) {
        int eventCode = event.getCode();
        // Each case reads orderInfo, so it needs an order reply from processAppLaunch first.
        switch (eventCode) {
            // Alipay chosen
            case 11001:
                // Requests an Alipay order string for the current order and level; the reply goes
                // to processRecognize.
                String content = "\"userId\":\"" + app.getCurrentUserId() + "\"," +
                        "\"orderId\":\"" + orderInfo.getValue().getId() + "\"," +
                        "\"targetId\":\"" + levelId + "\"," +
                        "\"targetType\":\"vip\"," +
                        "\"payment\":\"alipay\"";
                startRequest(handler, "pay_center_ali_app", RequestBuilder.build(this, content));
                break;
            // WeChat Pay chosen
            case 11002:
                // The loading dialog stays up until processWechatLogin gets the reply.
                showLoading();
                content = "\"userId\":\"" + app.getCurrentUserId() + "\"," +
                        "\"orderId\":\"" + orderInfo.getValue().getId() + "\"," +
                        "\"targetId\":\"" + levelId + "\"," +
                        "\"targetType\":\"vip\"," +
                        "\"payment\":\"wxpay\"";
                startRequest(handler, "pay_center_wxpay_app", RequestBuilder.build(this, content));
                break;
            // Google Play chosen
            case 11003:
                Logger.debug(LOG_TAG, "ORDER_PAY_PEYMENT_GOOGLE : " + levelId);
                // Base level (seq 1) buys the normal product; any other level, or an id that is
                // not found, buys the senior product.
                if (isBaseVipLevel(levelId)) {
                    PurchaseManager.purchase(this, "baimiao_normal_vip");
                } else {
                    PurchaseManager.purchase(this, "baimiao_senior_vip");
                }
                break;
        }
    }

    /**
     * Finds the seq of the level with this id; if no level matches, lv stays 0 and the result is
     * false. For example, levels with seq 1 and 2 return true only for the id of the seq-1 level.
     */
    private boolean isBaseVipLevel(long levelId){
        int sz = recognizeDefaultInfo.getValue().getLevels().size();
        int lv = 0;
        for (int i = 0; i < sz; i++) {
            VipLevel vipLevel = recognizeDefaultInfo.getValue().getLevels().get(i);
            if (vipLevel.getId() == levelId) {
                lv = vipLevel.getSeq();
                break;
            }
        }
        return lv == 1;
    }

    /**
     * Treats two prices as equal when they differ by less than 0.000001 either way, so rounding
     * noise in doubles does not break the match; 99.0 and 99.0000004 match, while 99.0 and 99.01
     * do not.
     */
    private boolean isRateMatch(double x, double y){
        double absX = x - y;
        if (absX > -0.000001 && absX < 0.000001) {
            return true;
        }
        return false;
    }

    /**
     * Holds the activity through a weak reference, so pending delayed messages do not keep a
     * closed screen in memory; if it has been collected, the message is dropped.
     */
    public static class GiftHandler extends Handler {
        public final WeakReference<GiftActivity> activityRef;

        public GiftHandler(GiftActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GiftActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // request finished
                    case 1:
                        String method = msg.getData().getString("method", "");
                        String obj = msg.getData().getString("data");
                        if (method.equals("pay_center_wxpay_app")) {
                            activity.processWechatLogin(obj);
                        } else if (method.equals("pay_center_ali_app")) {
                            activity.processRecognize(obj);
                        } else if (method.equals("order_show_app")) {
                            activity.processAppLaunch(obj);
                        } else if (method.equals("api/order/info")) {
                            activity.processLoginClient(obj);
                        } else if (method.equals("api/v2.user/appLaunchWithUser")) {
                            activity.processRecognizeDefault(obj);
                        } else if (method.equals("api/recognize/recognizeInfo")) {
                            activity.processWechatLoginResult(obj);
                        } else if (method.equals("api/coupon/getUserGivenCoupons")) {
                            activity.appendTimestamp(obj);
                        } else if (method.equals("api/v2.order/createGoogleOrder")) {
                            activity.processRecognizeDefault(obj);
                        }
                        break;
                    // Message that closes the loading dialog.
                    case 65537:
                        activity.dismissLoadingDialog();
                        break;
                    // Alipay SDK result
                    case 1016:
                        AliPayResult payResult = new AliPayResult((Map<String, String>) msg.obj);
                        String resultStatus = payResult.getResultStatus();
                        // Only status 9000 starts the order status checks; other statuses change
                        // no state.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            activity.orderPending = false;
                            activity.showLoading();
                            activity.pollCount = 0;
                            // Starts polling after one second with a fresh count;
                            // processLoginClient reschedules it as needed.
                            activity.handler.sendEmptyMessageDelayed(POLL_WHAT, 1000);
                        }
                        break;
                    // Each poll tick asks the server for the current order's status.
                    case POLL_WHAT:
                        activity.buildWeiboWebpage();
                        break;
                }
            }
        }
    }

    @Override
    public void handleWeChatPayEvent(WeChatPayEvent event) {
        super.handleWeChatPayEvent(event);
        Logger.debug(LOG_TAG, "onWeChatPayEvent");
        // errCode -1 counts as a failure and -2 as a cancel, and the cancel keeps the order open
        // for reuse; any other code is treated as success and starts the order status checks.
        if (event.getErrCode() == -1) {
            orderPending = false;
            showToastRes(R.string.create_pay_fail);
        } else if (event.getErrCode() == -2) {
            orderPending = true;
            showToastRes(R.string.create_pay_cancel);
        } else {
            orderPending = false;
            pollCount = 0;
            showLoading();
            handler.sendEmptyMessageDelayed(POLL_WHAT, 1000);
        }
    }

    /**
     * Requests one page of given coupons at the current cursor; appendTimestamp handles the reply.
     */
    private void openAdvancedFeatures(){
        String content = "\"userId\":\"" + app.getCurrentUserId() + "\", \"cursor\":" + couponPage;
        startRequest(handler, "api/coupon/getUserGivenCoupons", RequestBuilder.build(this, content));
    }

    /**
     * Sends the device id and user id and reloads the user; processRecognizeDefault saves the
     * result and rebuilds the level buttons.
     */
    private void requestAppLaunchWithUser(){
        String from = DeviceIdHelper.getInstance().getDeviceId(this);
        String content = "\"imei\":\"" + from + "\"," +
                "\"userId\":\"" + app.getCurrentUserId() + "\"";
        startRequest(handler, "api/v2.user/appLaunchWithUser", RequestBuilder.build(this, content));
    }

    /**
     * Asks for the status of the current order; the reply goes to processLoginClient.
     */
    private void buildWeiboWebpage(){
        String content = "\"userId\":\"" + app.getCurrentUserId() + "\"," +
                "\"orderId\":\"" + orderInfo.getValue().getId() + "\"";
        startRequest(handler, "api/order/info", RequestBuilder.build(this, content));
    }


    /**
     * Parses the order creation reply into orderInfo and opens the payment dialog; a blank body or
     * a code above 0 shows an error and leaves no dialog open.
     */
    private void processAppLaunch(String obj){
        Logger.info(LOG_TAG, "order : " + obj);
        dismissLoadingDialog();
        if (AppUtils.isBlank(obj)) {
            showToastRes(R.string.create_order_fail);
            return;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<OrderInfo>(){}.getType();
        orderInfo = gson.fromJson(obj, type);
        if (orderInfo.getCode() > 0) {
            showToast(orderInfo.getMessage());
            return;
        }
        fetchShareImage();
    }

    /**
     * Order status reply while polling: "paid" reloads the user at once, "created" checks again
     * after one second, and any other status just stops.
     */
    private void processLoginClient(String obj){
        Logger.info(LOG_TAG, "order : " + obj);
        if (AppUtils.isBlank(obj)) {
            dismissLoadingDialog();
            showToastRes(R.string.create_order_fail);
            return;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<OrderInfo>(){}.getType();
        orderInfo = gson.fromJson(obj, type);
        if (orderInfo.getCode() > 0) {
            dismissLoadingDialog();
            showToast(orderInfo.getMessage());
            return;
        }
        if (orderInfo.getValue().getStatus().equals("paid")) {
            requestAppLaunchWithUser();
        } else if (orderInfo.getValue().getStatus().equals("created")) {
            // The count goes up per reply: replies 1 to 5 schedule another check, and the sixth
            // stops polling and reloads the user anyway, so there are at most six checks about a
            // second apart.
            pollCount++;
            if (pollCount < 6) {
                handler.sendEmptyMessageDelayed(POLL_WHAT, 1000);
            } else {
                dismissLoadingDialog();
                requestAppLaunchWithUser();
            }
        } else {
            dismissLoadingDialog();
        }
    }

    /**
     * Turns the server's WeChat Pay parameters into a PayReq and hands it to the WeChat app; the
     * result returns as a WeChatPayEvent.
     */
    private void processWechatLogin(String wxResp){
        dismissLoadingDialog();
        Logger.info(LOG_TAG, "wxpay api : " + wxResp);
        if (AppUtils.isBlank(wxResp)) {
            showToastRes(R.string.create_pay_fail);
            return;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<WxpayInfo>() {}.getType();
        WxpayInfo wxpayInfo = gson.fromJson(wxResp, type);
        if (wxpayInfo.getCode() > 0) {
            showToast(wxpayInfo.getMessage());
            return;
        }
        Wxpay wppay = wxpayInfo.getValue().getWxpay();
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        // The app id is registered from the server reply before the request that uses it is sent.
        api.registerApp(wppay.getAppid());
        PayReq request = new PayReq();
        request.appId = wppay.getAppid(); // 应用ID
        request.partnerId = wppay.getPartnerid(); // 商户ID
        request.prepayId = wppay.getPrepayid(); // 预支付订单
        request.packageValue = wppay.getPackageValue(); // 扩展字段
        request.nonceStr = wppay.getNoncestr(); // 随机字符串
        // PayReq takes the timestamp as a string, so the number is concatenated onto an empty
        // string.
        request.timeStamp = "" + wppay.getTimestamp(); // 时间戳
        request.sign = wppay.getSign(); // 签名
        api.sendReq(request);
    }

    /**
     * Gets the Alipay order string from the reply and runs the payment off the main thread.
     */
    private void processRecognize(String wxResp){
        dismissLoadingDialog();
        if (AppUtils.isBlank(wxResp)) {
            showToastRes(R.string.create_pay_fail);
            return;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<AlipayInfo>(){}.getType();
        AlipayInfo alipayInfo = gson.fromJson(wxResp, type);
        if (alipayInfo.getCode() > 0) {
            showToast(alipayInfo.getMessage());
            return;
        }
        final String rsaWechat = alipayInfo.getValue().getAlipayStr();
        // payV2 blocks until the user finishes in the Alipay flow, so it runs on a new thread, and
        // its result map is posted back as message 1016.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(GiftActivity.this);
                Map<String, String> result = alipay.payV2(rsaWechat, true);
                Logger.debug(LOG_TAG, result.toString());
                Message msg = new Message();
                msg.what = 1016;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Stores the level info reply under the cache key that updateVipTip checks, then rebuilds the
     * buttons; a blank, unparsable or error reply is dropped without a message.
     */
    private void processWechatLoginResult(String obj){
        Logger.info(LOG_TAG, "recognizeInfo : " + obj);
        if (AppUtils.isBlank(obj)) {
            return;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<RecognizeDefaultInfo>(){}.getType();
        RecognizeDefaultInfo rdi = gson.fromJson(obj, type);
        if (rdi == null || rdi.getCode() > 0) {
            return;
        }
        ClickUtils.putString(this, "data_recognize_info_default", obj);
        updateVipTip();
    }

    /**
     * Stops the refresh spinner and the loading dialog first, so every reply path, including blank
     * and error replies, ends both.
     */
    private void processRecognizeDefault(String obj){
        refreshLayout.setRefreshing(false);
        dismissLoadingDialog();
        Logger.info(LOG_TAG, "launch : " + obj);
        if (AppUtils.isBlank(obj)) {
            return;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<UserInfomation>(){}.getType();
        UserInfomation userInfo = gson.fromJson(obj, type);
        if (userInfo.getCode() > 0) {
            showToast(userInfo.getMessage());
            return;
        }
        // Saves the new user info, then runs the same refresh as a normal user change, which
        // rebuilds the level buttons.
        app.saveUserInfo(userInfo.getValue());
        onUserInfoUpdated();
    }

    /**
     * Coupon page reply. Page 0 replaces the list and creates the adapter on first use; a later
     * page is appended to the same CouponInfo.
     */
    private void appendTimestamp(String obj){
        Logger.info(LOG_TAG, "coupons : " + obj);
        if (AppUtils.isBlank(obj)) {
            loadingCoupons = false;
            refreshLayout.setRefreshing(false);
            // A blank reply rolls the cursor back, so the next load-more asks for the same page
            // again.
            if (couponPage > 0) couponPage--;
            return;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<CouponInfo>(){}.getType();

        refreshLayout.setRefreshing(false);
        if (couponPage == 0) {
            couponInfo = gson.fromJson(obj, type);
            // If the first page is unparsable or has an error code, the method returns early
            // without calling loadMoreFinish.
            if (couponInfo == null || couponInfo.getCode() > 0) {
                return;
            }
            if (couponAdapter != null) {
                couponAdapter.setData(couponInfo);
            } else {
                couponAdapter = new CouponAdapter(this, couponInfo);
                couponAdapter.setOnCopyClickListener(copyListener);
                couponAdapter.setOnShareClickListener(shareListener);
                couponAdapter.init();
                recyclerView.setLayoutManager(new LinearLayoutManager(this));
                recyclerView.setAdapter(couponAdapter);
            }
            // For SwipeRecyclerView's loadMoreFinish, the first argument marks the list empty and
            // the second tells whether more pages may follow; an empty first page ends paging.
            if (couponInfo.getValue().size() == 0) {
                hasMoreCoupons = false;
                recyclerView.loadMoreFinish(true, false);
            } else {
                recyclerView.loadMoreFinish(false, true);
                hasMoreCoupons= true;
            }
            loadingCoupons = false;
        } else {
            CouponInfo info = gson.fromJson(obj, type);
            // An empty or unparsable later page ends paging; for example, 10 coupons on page 0
            // followed by an empty page 1 sets hasMoreCoupons to false.
            if (info != null && info.getValue().size() > 0) {
                couponInfo.getValue().addAll(info.getValue());
                if (couponAdapter != null) {
                    couponAdapter.setData(couponInfo);
                }
                hasMoreCoupons= true;
            } else {
                hasMoreCoupons= false;
            }
            loadingCoupons = false;
            recyclerView.loadMoreFinish(false, hasMoreCoupons);
            refreshLayout.setRefreshing(false);
        }
    }

    public SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh(){
            // Pull-to-refresh reloads the user and levels, not the coupons;
            // processRecognizeDefault ends the spinner.
            requestAppLaunchWithUser();
        }
    };

    public SwipeRecyclerView.LoadMoreListener loadMoreListener = new SwipeRecyclerView.LoadMoreListener() {
        @Override
        public void onLoadMore(){
            // Starts only when no page is in flight and the last reply allowed more, then moves
            // the cursor forward before requesting.
            if (!loadingCoupons && hasMoreCoupons) {
                loadingCoupons = true;
                couponPage++;
                openAdvancedFeatures();
            }
        }
    };

    /**
     * Google Play purchase results for the current level.
     */
    public final BillingEasyListener billingListener = new BillingEasyListener() {

        @Override
        public void onPurchases(@NonNull BillingEasyResult result, @NonNull List<PurchaseInfo> list) {
            // On success, each valid purchase is consumed or acknowledged according to its product
            // type, then one report is sent to the server for the whole callback.
            if (result.isSuccess) {
                Logger.debug("onPurchaseSuccess : " + list);
                for (PurchaseInfo pi : list) {
                    if (pi.isValid()) {
                        List<ProductConfig> pis = pi.getProductList();
                        for (ProductConfig productConfig : pis) {
                            String type = productConfig.getType();
                            if (type != null) {
                                switch (type) {
                                    case "inapp-consumable":
                                        // consume
                                        PurchaseManager.consumePurchase(pi.getPurchaseToken());
                                        break;
                                    // Non-consumables and subscriptions are acknowledged only
                                    // once; the isAcknowledged check skips those that are already
                                    // acknowledged.
                                    case "inapp-non-consumable":
                                    case "subs":
                                        // ack
                                        if (!pi.isAcknowledged()) {
                                            PurchaseManager.acknowledgePurchase(pi.getPurchaseToken());
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }

                // Reports the gift purchase against the current order and level; the reply
                // refreshes the stored user.
                String content =
                        "\"userId\":\"" + app.getCurrentUserId() + "\"," +
                        "\"orderId\":\"" + orderInfo.getValue().getId() + "\"," +
                        "\"targetId\":\"" + levelId + "\"," +
                        "\"targetType\":\"vip\"," +
                        "\"isGive\":" + 1;
                startRequest(handler, "api/v2.order/createGoogleOrder", RequestBuilder.build(GiftActivity.this, content));
            } else {
                Logger.error("onPurchaseFail : " + result.responseMsg);
                showToastRes(R.string.create_pay_fail);
            }
        }

        @Override
        public void onConnection(@NonNull BillingEasyResult billingResult) {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onQueryOrder(@NonNull BillingEasyResult result, @NonNull String type, @NonNull List<PurchaseInfo> list) {

        }

        @Override
        public void onQueryOrderHistory(@NonNull BillingEasyResult result, @NonNull String type,
                @NonNull List<PurchaseHistoryInfo> list) {

        }

        @Override
        public void onQueryProduct(@NonNull BillingEasyResult result, @NonNull List<ProductInfo> list) {

        }
    };

    /**
     * Copies the tapped coupon's code and confirms with a toast; position indexes the coupon list
     * held in couponInfo.
     */
    public OnItemClickListener copyListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (ClickUtils.isFastClick()) {
                return;
            }
            Logger.debug(LOG_TAG, "copy : " + position);
            copyText(couponInfo.getValue().get(position).getCode());
            showToastRes(R.string.action_recognize_result_copy);
        }
    };

    public OnItemClickListener shareListener = new OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (ClickUtils.isFastClick()) {
                return;
            }
            // The coupon rate is compared with each level's yearly price, and the first level
            // within the tolerance of isRateMatch is used.
            double rate = couponInfo.getValue().get(position).getRate();
            VipLevel vipLevelMatched = null;
            int sz = recognizeDefaultInfo.getValue().getLevels().size();
            for (int i = 0; i < sz; i++) {
                VipLevel vipLevel = recognizeDefaultInfo.getValue().getLevels().get(i);
                if (isRateMatch(vipLevel.getYearPrice(), rate)) {
                    vipLevelMatched = vipLevel;
                    break;
                }
            }
            String code = couponInfo.getValue().get(position).getCode();
            String shareContent = String.format(getResources().getString(R.string.gift_coupon_share), code);
            // When a level matches, the share text names that level around the code; otherwise
            // only the code is shared.
            if (vipLevelMatched != null) {
                shareContent = String.format(getResources().getString(R.string.gift_coupon_share_vip), vipLevelMatched.getName(), code, vipLevelMatched.getName());
            }
            shareText(getResources().getString(R.string.action_share_to),
                    getResources().getString(R.string.action_share),
                    shareContent);
        }
    };
}
