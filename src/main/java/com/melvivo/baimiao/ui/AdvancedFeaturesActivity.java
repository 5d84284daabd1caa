/*
 * Runs the purchase as a chain of server requests whose replies all come back through one
 * PurchaseHandler, which routes them by method name. createOrder stores levelId and asks for an
 * order. processOrder keeps the OrderInfo and opens the payment dialog, and onMessageEvent fetches
 * the chosen app's payment data for processAlipay or processWxpay. The app's answer reaches
 * processAlipayResult or handleWeChatPayEvent, which start polling. processOrderInfo re-arms the
 * poll and processUser ends the chain. levelId, orderInfo and pollCount carry the state from one
 * step to the next.
 */
package com.melvivo.baimiao.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.AliPayResult;
import com.melvivo.baimiao.domain.AlipayInfo;
import com.melvivo.baimiao.domain.OrderInfo;
import com.melvivo.baimiao.domain.UserInfomation;
import com.melvivo.baimiao.domain.VipLevel;
import com.melvivo.baimiao.domain.Wxpay;
import com.melvivo.baimiao.domain.WxpayInfo;
import com.melvivo.baimiao.service.BaseService;
import com.melvivo.baimiao.ui.fragment.DialogPayFragment;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.DeviceIdHelper;
import unnamed.Logger;
import unnamed.PayEvent;
import unnamed.RequestBuilder;
import unnamed.WeChatPayEvent;

/**
 * The VIP page: what each VIP level gives and costs (from api/recognize/recognizeInfo, written by
 * BaseActivity.updateVipTip), and the promotion code the user copied (extra "promotionChar"), if
 * any.
 * <p>
 * Buying a level (one year of VIP): order_show_app creates the order, the payment dialog picks
 * Alipay or WeChat Pay, pay_center_ali_app / pay_center_wxpay_app give the payment data for that
 * app, and a payment the app reports as made is confirmed by polling api/order/info (at most 6
 * times, 1 s apart) until the order is "paid"; then the user is reloaded. A payment not made, or
 * an order still "created" after the polls, is told as unpaid.
 */
public class AdvancedFeaturesActivity extends BaseActivity implements View.OnClickListener {

    /**
     * This is also the key under which onCreate registers the page with BaseService, so other
     * screens can find it with BaseService.findActivity(TAG).
     */
    public static final String TAG = AdvancedFeaturesActivity.class.getSimpleName();
    /**
     * PurchaseHandler switches on msg.what, so this must differ from 1, 65537 and MSG_POLL_ORDER.
     */
    public static final int MSG_ALIPAY_RESULT = 1016;
    /**
     * A delayed empty message that makes the handler send the next api/order/info request.
     */
    public static final int MSG_POLL_ORDER = 1002;
    /**
     * pollCount starts at 0 and is pre-incremented, so the order is requested at most 6 times.
     * startPolling sends request 1, and a "created" reply re-arms while ++pollCount is 1 to 5. The
     * reply to request 6 makes it 6 and ends the polls as unpaid.
     */
    public static final int MAX_POLLS = 6;

    /**
     * The handler holds the page only weakly, so queued replies and polls do nothing once the page
     * has been collected.
     */
    public final PurchaseHandler handler = new PurchaseHandler(this);
    /**
     * Set by createOrder and sent again as targetId in the payment request, so it must belong to
     * the order in orderInfo.
     */
    public long levelId;
    /**
     * Set from the order_show_app reply, then replaced by each successful api/order/info reply.
     * Its value's id is the orderId used for payment and polling.
     */
    public OrderInfo orderInfo;
    /**
     * Counts the order replies that still said "created". startPolling resets it, so each payment
     * gets the full set of polls.
     */
    public int pollCount = 0;

    /**
     * The up arrow shown here is handled in onOptionsItemSelected, which finishes the page.
     */
    @Override
    public void initActionBar() {
        super.initActionBar();
        getActionBarCompat().setHomeButtonEnabled(true);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setTitle(R.string.join_vip);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);
        setContentView(R.layout.activity_advanced_features);
        // The inherited tip view is set before updateVipTip is called at the end of onCreate.
        vipTipView = findViewById(R.id.vip_tip_content_tv);
        TextView promotionText = findViewById(R.id.vip_promotion_tv);
        String promotionChar = getIntent().getStringExtra("promotionChar");
        // A missing or blank extra hides the promotion line entirely.
        if (AppUtils.isBlank(promotionChar)) {
            promotionText.setVisibility(View.GONE);
        } else {
            promotionText.setText(getString(R.string.vip_promotion_code, promotionChar));
        }
        findViewById(R.id.vip_buy_bt).setOnClickListener(this);
        updateVipTip();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.vip_buy_bt) {
            // Ignores repeated taps so one click cannot create two orders.
            if (ClickUtils.isFastClick()) {
                return;
            }
            // A logged-out user gets the login dialog by broadcast, and no order is created.
            if (!app.isUserLoggedIn()) {
                Intent intent = new Intent();
                intent.setAction("com.melvivo.baimiao.logindialog");
                sendBroadcast(intent);
                return;
            }
            // The levels come with the VIP text (updateVipTip); until they are here, the button
            // asks to try again and loads them.
            if (recognizeDefaultInfo == null || recognizeDefaultInfo.getValue() == null
                    || recognizeDefaultInfo.getValue().getLevels() == null
                    || recognizeDefaultInfo.getValue().getLevels().isEmpty()) {
                showToastRes(R.string.vip_levels_loading);
                updateVipTip();
                return;
            }
            chooseLevel(recognizeDefaultInfo.getValue().getLevels());
        }
    }

    /**
     * One level is bought at once; several are offered in a list (name and yearly price).
     */
    private void chooseLevel(final List<VipLevel> levels) {
        // A single level is ordered at once, without showing the choice dialog.
        if (levels.size() == 1) {
            createOrder(levels.get(0).getId());
            return;
        }
        String[] names = new String[levels.size()];
        for (int i = 0; i < levels.size(); i++) {
            names[i] = getString(R.string.vip_level_year_price, levels.get(i).getName(),
                    AppUtils.formatTwoDecimals(levels.get(i).getYearPrice()));
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.vip_choose_level)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's index, and names was built in the same order
                        // as levels.
                        createOrder(levels.get(which).getId());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void createOrder(long levelId) {
        // Kept for the payment request that follows the payment dialog.
        this.levelId = levelId;
        showLoading();
        // The body is built as comma-separated JSON members with every value quoted and no
        // enclosing braces, then passed to RequestBuilder.build. Level 3, for example, gives
        // "targetId":"3".
        String content = "\"userId\":\"" + app.getCurrentUserId() + "\"," +
                "\"targetId\":\"" + levelId + "\"," +
                "\"targetType\":\"vip\"," +
                "\"unit\":\"year\"," +
                "\"duration\":\"1\"," +
                "\"type\":\"new\"";
        // The reply returns through the handler as what 1 with method "order_show_app", which
        // leads to processOrder.
        startRequest(handler, "order_show_app", RequestBuilder.build(this, content));
    }

    private void processOrder(String data) {
        // The loading dialog shown by createOrder closes whatever the reply is.
        dismissLoadingDialog();
        if (AppUtils.isBlank(data)) {
            showToastRes(R.string.create_order_fail);
            return;
        }
        orderInfo = new Gson().fromJson(data, OrderInfo.class);
        // A code above 0 is a server error, and its message is shown instead of the payment
        // dialog.
        if (orderInfo.getCode() > 0) {
            showToast(orderInfo.getMessage());
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Removes an earlier payment dialog with the same tag so that only one is shown.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("paymentDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogPayFragment.newInstance(false).show(ft, "paymentDialog");
    }

    /**
     * Runs on the main thread. Code 11001 chooses Alipay, 11002 chooses WeChat Pay, and any other
     * code is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PayEvent event) {
        // Without a created order there is nothing to pay, so the event is dropped.
        if (orderInfo == null || orderInfo.getValue() == null) {
            return;
        }
        String payment;
        String method;
        if (event.getCode() == 11001) {
            payment = "alipay";
            method = "pay_center_ali_app";
        } else if (event.getCode() == 11002) {
            payment = "wxpay";
            method = "pay_center_wxpay_app";
        } else {
            return;
        }
        showLoading();
        String content = "\"userId\":\"" + app.getCurrentUserId() + "\"," +
                "\"orderId\":\"" + orderInfo.getValue().getId() + "\"," +
                "\"targetId\":\"" + levelId + "\"," +
                "\"targetType\":\"vip\"," +
                "\"payment\":\"" + payment + "\"";
        // The reply is routed by method name to processAlipay or processWxpay.
        startRequest(handler, method, RequestBuilder.build(this, content));
    }

    /**
     * Alipay's payV2 blocks until its cashier returns, so it runs on its own thread; the result
     * comes back as MSG_ALIPAY_RESULT.
     */
    private void processAlipay(String data) {
        dismissLoadingDialog();
        if (AppUtils.isBlank(data)) {
            showToastRes(R.string.create_pay_fail);
            return;
        }
        AlipayInfo alipayInfo = new Gson().fromJson(data, AlipayInfo.class);
        if (alipayInfo.getCode() > 0) {
            showToast(alipayInfo.getMessage());
            return;
        }
        // The signed order string from the server goes to the Alipay SDK unchanged.
        final String orderString = alipayInfo.getValue().getAlipayStr();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The second argument asks the SDK to show its own loading indicator.
                Map<String, String> result = new PayTask(AdvancedFeaturesActivity.this).payV2(orderString, true);
                Logger.debug(TAG, "alipay : " + result);
                // Hands the result map back to the main thread as msg.obj.
                handler.sendMessage(handler.obtainMessage(MSG_ALIPAY_RESULT, result));
            }
        }).start();
    }

    /**
     * Hands the payment to the WeChat app; its answer comes back as a WeChatPayEvent. When WeChat
     * does not take the request (not installed), nothing is paid.
     */
    private void processWxpay(String data) {
        dismissLoadingDialog();
        if (AppUtils.isBlank(data)) {
            showToastRes(R.string.create_pay_fail);
            return;
        }
        WxpayInfo wxpayInfo = new Gson().fromJson(data, WxpayInfo.class);
        if (wxpayInfo.getCode() > 0) {
            showToast(wxpayInfo.getMessage());
            return;
        }
        Wxpay wxpay = wxpayInfo.getValue().getWxpay();
        // Created without an app id, then registered with the server's appid before the request is
        // sent.
        IWXAPI api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp(wxpay.getAppid());
        PayReq request = new PayReq();
        request.appId = wxpay.getAppid();
        request.partnerId = wxpay.getPartnerid();
        request.prepayId = wxpay.getPrepayid();
        request.packageValue = wxpay.getPackageValue();
        request.nonceStr = wxpay.getNoncestr();
        request.timeStamp = "" + wxpay.getTimestamp();
        request.sign = wxpay.getSign();
        // When sendReq returns false, no WeChat answer will come, so the user is told at once that
        // nothing was paid.
        if (!api.sendReq(request)) {
            showToastRes(R.string.vip_pay_unpaid);
        }
    }

    @Override
    public void handleWeChatPayEvent(WeChatPayEvent event) {
        // The base class handles the event first.
        super.handleWeChatPayEvent(event);
        // -1 failed, -2 cancelled: not paid. Anything else: confirm with the server.
        if (event.getErrCode() == -1 || event.getErrCode() == -2) {
            showToastRes(R.string.vip_pay_unpaid);
        } else {
            // Code 0 and any other code are not trusted as paid until the server confirms the
            // order.
            startPolling();
        }
    }

    private void processAlipayResult(Map<String, String> result) {
        // "9000" is Alipay's "paid"; any other status means the payment was not made.
        if (result != null && TextUtils.equals(new AliPayResult(result).getResultStatus(), "9000")) {
            // Even "9000" is checked against the server's order status before the user is
            // reloaded.
            startPolling();
        } else {
            showToastRes(R.string.vip_pay_unpaid);
        }
    }

    private void startPolling() {
        pollCount = 0;
        showLoading();
        // The first poll runs after 1 s. Loading stays up until processOrderInfo or processUser
        // dismisses it.
        handler.sendEmptyMessageDelayed(MSG_POLL_ORDER, 1000);
    }

    private void requestOrderInfo() {
        // Uses the orderId from orderInfo, which processOrderInfo replaces with each successful
        // reply.
        String content = "\"userId\":\"" + app.getCurrentUserId() + "\"," +
                "\"orderId\":\"" + orderInfo.getValue().getId() + "\"";
        startRequest(handler, "api/order/info", RequestBuilder.build(this, content));
    }

    private void processOrderInfo(String data) {
        // A blank reply ends polling at once as unpaid, with no retry.
        if (AppUtils.isBlank(data)) {
            dismissLoadingDialog();
            showToastRes(R.string.vip_pay_unpaid);
            return;
        }
        OrderInfo info = new Gson().fromJson(data, OrderInfo.class);
        // A server error or a missing value ends polling, and the message is shown.
        if (info.getCode() > 0 || info.getValue() == null) {
            dismissLoadingDialog();
            showToast(info.getMessage());
            return;
        }
        orderInfo = info;
        if ("paid".equals(info.getValue().getStatus())) {
            // The user is reloaded with the device id and user id, and the reply goes to
            // processUser.
            String content = "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(this) + "\"," +
                    "\"userId\":\"" + app.getCurrentUserId() + "\"";
            startRequest(handler, "api/v2.user/appLaunchWithUser", RequestBuilder.build(this, content));
        } else if ("created".equals(info.getValue().getStatus()) && ++pollCount < MAX_POLLS) {
            handler.sendEmptyMessageDelayed(MSG_POLL_ORDER, 1000);
        } else {
            dismissLoadingDialog();
            showToastRes(R.string.vip_pay_unpaid);
        }
    }

    private void processUser(String data) {
        // Closes the loading dialog that has been up since startPolling.
        dismissLoadingDialog();
        if (AppUtils.isBlank(data)) {
            // A blank reply ends silently, without the paid message, even though the order was
            // paid.
            return;
        }
        UserInfomation userInfomation = new Gson().fromJson(data, UserInfomation.class);
        if (userInfomation.getCode() > 0) {
            showToast(userInfomation.getMessage());
            return;
        }
        // Saves the reloaded user, then lets the page refresh what depends on the VIP status.
        app.saveUserInfo(userInfomation.getValue());
        onUserInfoUpdated();
        showToastRes(R.string.vip_pay_paid);
    }

    /**
     * Replies arrive as what 1 with the request's "method" and "data"; 65537 only dismisses the
     * loading dialog.
     */
    public static class PurchaseHandler extends Handler {
        public final WeakReference<AdvancedFeaturesActivity> activityRef;

        public PurchaseHandler(AdvancedFeaturesActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            AdvancedFeaturesActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // Server replies carry the request's method name. It defaults to "" so the
                // comparisons are safe, and unknown methods are ignored.
                case 1:
                    String method = msg.getData().getString("method", "");
                    String data = msg.getData().getString("data");
                    if (method.equals("order_show_app")) {
                        activity.processOrder(data);
                    } else if (method.equals("pay_center_ali_app")) {
                        activity.processAlipay(data);
                    } else if (method.equals("pay_center_wxpay_app")) {
                        activity.processWxpay(data);
                    } else if (method.equals("api/order/info")) {
                        activity.processOrderInfo(data);
                    } else if (method.equals("api/v2.user/appLaunchWithUser")) {
                        activity.processUser(data);
                    }
                    break;
                case MSG_ALIPAY_RESULT:
                    // The map comes from payV2 on the Alipay thread.
                    activity.processAlipayResult((Map<String, String>) msg.obj);
                    break;
                case MSG_POLL_ORDER:
                    // Each poll message sends one order-info request, and its reply decides
                    // whether to poll again.
                    activity.requestOrderInfo();
                    break;
                case 65537:
                    activity.dismissLoadingDialog();
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow from initActionBar closes the page.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
