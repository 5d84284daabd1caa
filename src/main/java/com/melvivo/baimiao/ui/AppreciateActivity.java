/*
 * Lets the user pick a tip amount, creates an order for it on the server, pays it through the
 * WeChat Pay or Alipay SDK, then polls the order and refreshes a row of supporter avatars. A tap
 * or the custom-amount dialog sends order_show_app. Its reply reaches processRecognizeDefault
 * through MessageHandler, which stores order and opens DialogPayFragment. The PayEvent chosen
 * there sends a pay_center request, and its reply launches the SDK. A successful result resets
 * pollCount and schedules MSG_REQUEST_ORDER_INFO, which queries api/order/info once a second. The
 * fields order, payCancelled and pollCount are shared across these steps, so a cancelled order can
 * be reopened instead of recreated.
 */
package com.melvivo.baimiao.ui;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.alipay.sdk.app.PayTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.melvivo.baimiao.BaseActivity;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.AliPayResult;
import com.melvivo.baimiao.domain.AlipayInfo;
import com.melvivo.baimiao.domain.OrderInfo;
import com.melvivo.baimiao.domain.UserInfo;
import com.melvivo.baimiao.domain.UserInfomation;
import com.melvivo.baimiao.domain.Users;
import com.melvivo.baimiao.domain.Wxpay;
import com.melvivo.baimiao.domain.WxpayInfo;
import com.melvivo.baimiao.service.BaseService;
import com.melvivo.baimiao.widget.FlowLayout;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.PayEvent;
import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.ConfirmDialog;
import androidx.fragment.app.FragmentTransaction;
import unnamed.Logger;
import com.melvivo.baimiao.ui.fragment.DialogPayFragment;
import unnamed.RequestBuilder;
import unnamed.WeChatPayEvent;

public class AppreciateActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used as the logging tag, as the key passed to BaseService.register in onCreate, and through
     * getTag from the Alipay worker runnable.
     */
    private static final String TAG = AppreciateActivity.class.getSimpleName();

    public static String getTag() {
        return TAG;
    }

    /**
     * Message codes handled by MessageHandler: MSG_REQUEST_ORDER_INFO sends one order-status
     * query, and MSG_RESET_UI hides the soft keyboard.
     */
    public static final int MSG_REQUEST_ORDER_INFO = 1002;
    public static final int MSG_RESET_UI = 1001;

    private FlowLayout avatarFlowLayout;
    /**
     * Stays 1 in this class and is sent as targetId in every order and payment payload.
     */
    private long targetId = 1L;
    /**
     * Last order parsed from an order_show_app or api/order/info reply. Payment and status
     * requests read its id, so they may run only after an order has arrived.
     */
    private OrderInfo order;
    /**
     * Set to true only when WeChat reports errCode -2, and cleared by every other WeChat result
     * and by an Alipay success. While true, a new request for the same amount reuses the pending
     * order.
     */
    private boolean payCancelled = false;
    /**
     * Defaults to 2, the first preset, and keeps its last value when a tap matches no amount case.
     */
    private int selectedAmount = 2;
    /**
     * Counts the status queries made since the last successful payment; it is reset to 0 before
     * the first delayed query.
     */
    private int pollCount = 0;

    /**
     * One handler serves the network replies, the delayed timers and the Alipay result, so all of
     * them run on the main thread.
     */
    private final MessageHandler handler = new MessageHandler(this);

    @Override
    public void initActionBar() {
        super.initActionBar();
        getActionBarCompat().setHomeButtonEnabled(false);
        getActionBarCompat().setDisplayHomeAsUpEnabled(true);
        getActionBarCompat().setDisplayShowTitleEnabled(false);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * The fast-click check runs first, so a double tap cannot create two orders. The random button
     * opens the amount dialog and returns before any request is sent.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (ClickUtils.isFastClick()){
            return;
        }
        if (id == R.id.ad_video_play) {
            return;
        }
        switch (id) {
            case R.id.appreciate_money_rl_2:
                selectedAmount = 2;
                break;
            case R.id.appreciate_money_rl_5:
                selectedAmount = 5;
                break;
            case R.id.appreciate_money_rl_6:
                selectedAmount = 6;
                break;
            case R.id.appreciate_money_rl_16:
                selectedAmount = 16;
                break;
            case R.id.appreciate_money_rl_66:
                selectedAmount = 66;
                break;
            case R.id.appreciate_money_rl_random:
                buildWeiboWebpage();
                return;
        }
        // Example: a cancelled order of 5.0 with status created, then a tap on 5 gives
        // Math.round(5.0) == 5, so the payment dialog reopens for that order. A tap on 6 creates a
        // new order.
        if (payCancelled && order != null) {
            if (selectedAmount == Math.round(order.getValue().getAmount()) && order.getValue().getStatus().equals("created")) {
                openAdvancedFeatures();
                return;
            }
        }
        showLoading();
        // The payload is a list of JSON members without enclosing braces, handed as-is to
        // RequestBuilder.build; coinType carries the chosen amount.
        String payload = "\"userId\":\"" + app.getCurrentUserId() + "\",\"targetId\":\"" + targetId + "\",\"targetType\":\"coin\",\"coinType\":\"" + selectedAmount + "\"";
        startRequest(handler, "order_show_app", RequestBuilder.build(this, payload));
    }

    /**
     * Shows a non-cancelable dialog with an amount field. Accept passes the raw text to
     * processRecognize. Cancel dismisses the dialog, hides the keyboard and posts MSG_RESET_UI 100
     * ms later, which calls hideSoftInput a second time.
     */
    private void buildWeiboWebpage() {
        final View dialogView = View.inflate(this, R.layout.ui_random_money, null);
        final EditText amountEdit = dialogView.findViewById(R.id.item_random_money);
        ConfirmDialog builder = new ConfirmDialog(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.appreciate_money_random_tip));
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                processRecognize(amountEdit.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                hideSoftInput();
                handler.sendEmptyMessageDelayed(MSG_RESET_UI, 100L);
            }
        });
        builder.show();
        // let the input method show up for the amount field
        builder.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

    }

    /**
     * Removes any fragment already tagged paymentDialog in the same transaction and shows the new
     * one under that tag, so repeated calls replace the dialog instead of stacking it. Adding to
     * the back stack lets Back close it.
     */
    private void openAdvancedFeatures() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("paymentDialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.addToBackStack(null);

        DialogPayFragment orderPaymentDialogFragment = DialogPayFragment.newInstance(false);
        orderPaymentDialogFragment.show(transaction, "paymentDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        pendingRefresh = true;
        super.onCreate(savedInstanceState);
        BaseService.register(this, TAG);
        setContentView(R.layout.activity_appreciate);
        findViewById(R.id.appreciate_money_rl_2).setOnClickListener(this);
        findViewById(R.id.appreciate_money_rl_5).setOnClickListener(this);
        findViewById(R.id.appreciate_money_rl_6).setOnClickListener(this);
        findViewById(R.id.appreciate_money_rl_16).setOnClickListener(this);
        findViewById(R.id.appreciate_money_rl_66).setOnClickListener(this);
        findViewById(R.id.appreciate_money_rl_random).setOnClickListener(this);
        // This view gets the shared listener, but onClick returns early for its id.
        findViewById(R.id.ad_video_play).setOnClickListener(this);
        // Filled by appendTimestamp with one avatar per supporter.
        avatarFlowLayout = findViewById(R.id.appreciate_fl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The home button calls the base back handling directly rather than this class's
                // onBackPressed override.
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the supporter list every time the screen resumes.
        startRequest(handler, "api/order/coinOrderUsers", RequestBuilder.build(this, ""));
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(WeChatPayEvent event) {
        Logger.debug(TAG, "onMessageEvent ActionWeChatPay... ...");
        handleWeChatPayEvent(event);
    }

    @Override
    public void handleWeChatPayEvent(WeChatPayEvent event) {
        super.handleWeChatPayEvent(event);
        Logger.debug(TAG, "onWeChatPayEvent : " + event.toString());
        // -1:支付错误、-2：取消支付、其他:成功
        if (event.getErrCode() == -1) {
            payCancelled = false;
            showToastRes(R.string.create_pay_fail);
        } else if (event.getErrCode() == -2) {
            payCancelled = true;
            showToastRes(R.string.create_pay_cancel);
        } else {
            payCancelled = false;
            // On success a loading indicator stays up while the first status query goes out one
            // second later.
            showLoading();
            pollCount = 0;
            handler.sendEmptyMessageDelayed(MSG_REQUEST_ORDER_INFO, 1000L);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(PayEvent event) {
        Logger.debug(TAG, "onMessageEvent ActionWeChatPay... ...");
        handlePayCenterEvent(event);
    }

    /**
     * Handles the payment method picked in the payment dialog: 11002 requests WeChat Pay
     * parameters, 11001 requests an Alipay order string, and any other type is ignored. It reads
     * order's id, so order must already be set; it is set before the dialog opens.
     */
    private void handlePayCenterEvent(PayEvent event) {
        switch (event.getPayType()) {
            case 11002:
                String wxPayment = "\"userId\":\"" + app.getCurrentUserId() + "\",\"orderId\":\"" + order.getValue().getId() +
                        "\",\"targetId\":\"" + targetId + "\",\"targetType\":\"coin\",\"payment\":\"wxpay\"";
                startRequest(handler, "pay_center_wxpay_app", RequestBuilder.build(this, wxPayment));
                break;
            case 11001:
                String aliPayment = "\"userId\":\"" + app.getCurrentUserId() + "\",\"orderId\":\"" + order.getValue().getId() +
                        "\",\"targetId\":\"" + targetId + "\",\"targetType\":\"coin\",\"payment\":\"alipay\"";
                startRequest(handler, "pay_center_ali_app", RequestBuilder.build(this, aliPayment));
                break;
        }
    }

    /**
     * Handles the api/order/coinOrderUsers reply. A positive code is an error and is ignored
     * without a toast. The message is parsed as a count, and only a value above 0 replaces the
     * avatars. For example, "3" clears the row and adds one avatar per entry, while "0" or
     * non-numeric text keeps the old row.
     */
    private void appendTimestamp(String data) {
        dismissLoadingDialog();
        if (AppUtils.isBlank(data)) {
            return;
        }
        Gson gson = new Gson();
        Users userList = gson.fromJson(data, new TypeToken<Users>() {
        }.getType());
        if (userList.getCode() > 0) {
            return;
        }
        if (AppUtils.parseIntOrDefault(userList.getMessage(), 0) > 0) {
            avatarFlowLayout.removeAllViews();
            for (UserInfo item : userList.getValue()) {
                addAvatar(item);
            }
        }
    }

    /**
     * Handles a status query during polling. "paid" ends polling and reloads the supporters,
     * "created" may schedule another query, and any other status only dismisses the loading
     * indicator.
     */
    private void processAppLaunch(String data) {
        if (AppUtils.isBlank(data)) {
            dismissLoadingDialog();
            showToastRes(R.string.create_order_fail);
            return;
        }
        Gson gson = new Gson();
        order = gson.fromJson(data, new TypeToken<OrderInfo>() {
        }.getType());
        if (order.getCode() > 0) {
            dismissLoadingDialog();
            showToast(order.getMessage());
            return;
        }
        if (order.getValue().getStatus().equals("paid")) {
            dismissLoadingDialog();
            showToastRes(R.string.coin_pay_success_tip);
            startRequest(handler, "api/order/coinOrderUsers", RequestBuilder.build(this, ""));
        } else if (order.getValue().getStatus().equals("created")) {
            // Trace: each "created" reply increments the count. Replies 1 to 5 schedule another
            // query one second later, and at reply 6 the loop stops, shows coin_pay_success_tip
            // and reloads the supporter list. That makes at most six queries.
            pollCount ++;
            if (pollCount < 6) {
                handler.sendEmptyMessageDelayed(MSG_REQUEST_ORDER_INFO, 1000L);
            } else {
                showToastRes(R.string.coin_pay_success_tip);
                startRequest(handler, "api/order/coinOrderUsers", RequestBuilder.build(this, ""));
                dismissLoadingDialog();
            }
        } else {
            dismissLoadingDialog();
        }
    }

    /**
     * Handles the pay_center_wxpay_app reply by copying the server's prepay fields into a PayReq.
     * registerApp runs with the same app id before sendReq, and the outcome comes back later as a
     * WeChatPayEvent.
     */
    private void processLoginClient(String data) {
        dismissLoadingDialog();
        if (AppUtils.isBlank(data)) {
            showToastRes(R.string.create_pay_fail);
            return;
        }
        Gson gson = new Gson();
        WxpayInfo wxp = gson.fromJson(data, new TypeToken<WxpayInfo>() {
        }.getType());
        if (wxp.getCode() > 0) {
            showToast(wxp.getMessage());
            return;
        }
        final Wxpay wxpay = wxp.getValue().getWxpay();
//		微信支付
        IWXAPI wxapi = WXAPIFactory.createWXAPI(this, null);
        wxapi.registerApp(wxpay.getAppid());
        PayReq request = new PayReq();
        request.appId = wxpay.getAppid();
        request.partnerId = wxpay.getPartnerid();
        request.prepayId = wxpay.getPrepayid();
        request.packageValue = wxpay.getPackageValue();
        request.nonceStr = wxpay.getNoncestr();
        // PayReq takes the timestamp as a String, so the numeric value is concatenated with "".
        request.timeStamp = wxpay.getTimestamp() + "";
        request.sign = wxpay.getSign();
        wxapi.sendReq(request);
    }

    /**
     * Handles the pay_center_ali_app reply. PayTask.payV2 runs on a new thread, and its result map
     * is posted back to handler as message 1016, where the status is checked.
     */
    private void processWechatLogin(String data) {
        dismissLoadingDialog();
        if (AppUtils.isBlank(data)) {
            showToastRes(R.string.create_pay_fail);
            return;
        }
        Gson gson = new Gson();
        AlipayInfo aliP = gson.fromJson(data, new TypeToken<AlipayInfo>() {
        }.getType());
        if (aliP.getCode() > 0) {
            showToast(aliP.getMessage());
            return;
        }
        final String alipay = aliP.getValue().getAlipayStr();
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay1 = new PayTask(AppreciateActivity.this);
                Map<String, String> result = alipay1.payV2(alipay, true);
                Logger.debug(AppreciateActivity.getTag(), result.toString());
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
     * Checks the custom amount: blank input, or a value below 1 or above 10000, shows the same
     * toast. For example, "0.5" is rejected and "10000" is accepted. The raw text, not a rounded
     * number, is then sent as coinType.
     */
    private void processRecognize(String input) {
        if (AppUtils.isBlank(input)) {
            showToastRes(R.string.appreciate_random);
            return;
        }
        if (AppUtils.parseFloatSafe(input) < 1) {
            showToastRes(R.string.appreciate_random);
            return;
        }
        if (AppUtils.parseFloatSafe(input) > 10000) {
            showToastRes(R.string.appreciate_random);
            return;
        }
        // The keyboard is hidden 100 ms later only once the input passes validation.
        handler.sendEmptyMessageDelayed(MSG_RESET_UI, 100L);
        if (payCancelled && order != null) {
            // Both sides are rounded before comparison, so input "4.6" matches a pending order of
            // 5.0 and reopens it.
            if (Math.round(AppUtils.parseFloatSafe(input)) == Math.round(order.getValue().getAmount()) && order.getValue().getStatus().equals("created")) {
                openAdvancedFeatures();
                return;
            }
        }
        showLoading();
        String payload = "\"userId\":\"" + app.getCurrentUserId() + "\",\"targetId\":\"" + targetId + "\",\"targetType\":\"coin\",\"coinType\":\"" + input + "\"";
        startRequest(handler, "order_show_app", RequestBuilder.build(this, payload));
    }

    /**
     * Handles the order_show_app reply. It overwrites order, so later reuse checks and payments
     * use this new order, and on success it opens the payment dialog.
     */
    private void processRecognizeDefault(String data) {
        dismissLoadingDialog();
        if (AppUtils.isBlank(data)) {
            showToastRes(R.string.create_order_fail);
            return;
        }
        Gson gson = new Gson();
        order = gson.fromJson(data, new TypeToken<OrderInfo>() {
        }.getType());
        if (order.getCode() > 0) {
            showToast(order.getMessage());
            return;
        }
        openAdvancedFeatures();
    }

    /**
     * Runs when MSG_REQUEST_ORDER_INFO fires and asks for the current order's status; the reply
     * goes to processAppLaunch.
     */
    private void requestAppLaunchWithUser() {
        String payload = "\"userId\":\"" + app.getCurrentUserId() + "\",\"orderId\":\"" + order.getValue().getId() + "\"";
        startRequest(handler, "api/order/info", RequestBuilder.build(this, payload));
    }

    /**
     * Handles an api/v2.user/appLaunchWithUser reply by saving the returned user info and then
     * calling onUserInfoUpdated.
     */
    private void processWechatLoginResult(String data) {
        dismissLoadingDialog();
        if (AppUtils.isBlank(data)) {
            return;
        }
        Gson gson = new Gson();
        UserInfomation resultInfo = gson.fromJson(data, new TypeToken<UserInfomation>() {
        }.getType());
        if (resultInfo.getCode() > 0) {
            showToast(resultInfo.getMessage());
            return;
        }
        app.saveUserInfo(resultInfo.getValue());
        onUserInfoUpdated();
    }

    /**
     * Adds a 28 dp square, center-cropped avatar to the flow layout. It uses the bundled launch
     * icon when the user has no small avatar URL.
     */
    private void addAvatar(UserInfo item) {
        int size = AppUtils.dpToPx(this, 28.0F);
        SimpleDraweeView draweeView = new SimpleDraweeView(this);
        draweeView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        FlowLayout.LayoutParams lp2 = new FlowLayout.LayoutParams(size, size);

        avatarFlowLayout.addView(draweeView, lp2);
        if (AppUtils.isBlank(item.getSmallAvatar())) {
            draweeView.setImageResource(R.drawable.hello_launch_icon);
        } else {
            draweeView.setImageURI(Uri.parse(item.getSmallAvatar()));
        }
    }

    /**
     * Holds the activity only weakly, so delayed polling messages do not keep a finished screen
     * alive. Once the activity is collected, every message is dropped.
     */
    public static class MessageHandler extends Handler {
        private final WeakReference<AppreciateActivity> activityRef;

        public MessageHandler(AppreciateActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AppreciateActivity activity = activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1:
                        Bundle extras = msg.getData();
                        // The default "" keeps the equals checks below from failing when no method
                        // is set. The method names match those this class passes to startRequest,
                        // and unmatched names are ignored.
                        String method = extras.getString("method", "");
                        String data = extras.getString("data");
                        if (method.equals("api/order/coinOrderUsers")) {
                            activity.appendTimestamp(data);
                        } else if (method.equals("pay_center_wxpay_app")) {
                            activity.processLoginClient(data);
                        } else if (method.equals("pay_center_ali_app")) {
                            activity.processWechatLogin(data);
                        } else if (method.equals("order_show_app")) {
                            activity.processRecognizeDefault(data);
                        } else if (method.equals("api/order/info")) {
                            activity.processAppLaunch(data);
                        } else if (method.equals("api/v2.user/appLaunchWithUser")) {
                            activity.processWechatLoginResult(data);
                        }
                        break;
                    case 1016:
                        AliPayResult payResult = new AliPayResult((Map<String, String>) msg.obj);
                        String resultInfo = payResult.getResultStatus();
                        // Only this result status starts polling. Any other status leaves
                        // payCancelled and the loading state unchanged.
                        if (TextUtils.equals(resultInfo, "9000")) {
                            activity.payCancelled = false;
                            activity.showLoading();
                            activity.pollCount = 0;
                            sendEmptyMessageDelayed(MSG_REQUEST_ORDER_INFO, 1000L);
                        }
                        break;
                    case MSG_REQUEST_ORDER_INFO:
                        activity.requestAppLaunchWithUser();
                        break;
                    case MSG_RESET_UI:
                        activity.hideSoftInput();
                        break;
                    // This code only dismisses the loading dialog.
                    case 65537:
                        activity.dismissLoadingDialog();
                        break;
                }
            }
        }
    }
}
