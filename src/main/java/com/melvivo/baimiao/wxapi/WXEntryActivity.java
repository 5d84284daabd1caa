/*
 * Receives WeChat SDK callbacks for payment, login and share results, and can also start a WeChat
 * login itself. onCreate creates and registers the SDK API object, then passes the launching
 * intent to handleIntent so the SDK can call onReq or onResp on this activity; onNewIntent does
 * the same for later intents. When the launching intent has the "login" extra set to true, it
 * sends an authorization request and finishes at once. onResp routes each response by type: pay
 * results go out on the default EventBus, auth results hand their code to loginByWeixin, and share
 * results call shareAppSucceed on success.
 */
package com.melvivo.baimiao.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.melvivo.baimiao.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import unnamed.Logger;
import unnamed.WeChatPayEvent;

/**
 * 微信登录与分享回调Activity
 */
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    public static final String LOG_TAG = "WXEntryActivity";

    /**
     * Holds the most recent login request; only sendLoginRequest writes it.
     */
    public SendAuth.Req authReq;

    public static final String SCOPE_USER_INFO = "snsapi_userinfo";
    public static final String STATE_LOGIN = "login_state";

    /**
     * 发起微信登录
     */
    private void sendLoginRequest() {
        // The state set here comes back in SendAuth.Resp.state, which onResp logs. The activity
        // finishes right after sending, so this instance does not wait for the answer; the answer
        // reaches onResp through handleIntent on a later launch or intent.
        authReq = new SendAuth.Req();
        authReq.scope = SCOPE_USER_INFO;
        authReq.state = STATE_LOGIN;
        wxApi.sendReq(authReq);
        finish();
    }

    /**
     * Closes this activity once the inherited user-info update step has run.
     */
    @Override
    public void onUserInfoUpdated() {
        super.onUserInfoUpdated();
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // wxApi is inherited and is first assigned here; handleIntent below, sendLoginRequest and
        // onNewIntent all use it, so this must run first.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        wxApi.registerApp("YOUR_WECHAT_APP_ID");

        try {
            // A NullPointerException from handleIntent is printed and swallowed, so the login
            // check below still runs.
            wxApi.handleIntent(getIntent(), this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // 需要登录时，直接发起登录请求
        boolean login = getIntent().getBooleanExtra("login", false);
        if (login) {
            sendLoginRequest();
            Log.i(LOG_TAG, "登录微信");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i(LOG_TAG, "onNewIntent");
        // setIntent makes later getIntent calls return this newest intent rather than the one that
        // first started the activity.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
    }

    /**
     * 来自微信终端的请求 诸如添加联系人之类的在这个方法中
     */
    @Override
    public void onReq(BaseReq baseReq) {
        // Requests coming from WeChat are only logged; nothing else is done with them.
        Log.i(LOG_TAG, "onReq");
    }

    /**
     * 微信消息反饋
     */
    @Override
    public void onResp(BaseResp baseResp) {
        Log.i(LOG_TAG, "onResp errStr：" + baseResp.errStr);
        Log.i(LOG_TAG, "onResp errCode：" + baseResp.errCode);
        Log.i(LOG_TAG, "onResp getType：" + baseResp.getType());
        // The pay errCode is passed on unchanged inside WeChatPayEvent for EventBus subscribers;
        // this branch does not finish the activity.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            EventBus.getDefault().post(new WeChatPayEvent(baseResp.errCode));
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            // Denied or cancelled auth calls finish(), but execution goes on past the switch, so
            // the cast and loginByWeixin below run for every errCode.
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    finish();
                    break;
                default:
                    break;
            }
            // The cast matches the response type, because getType() was COMMAND_SENDAUTH.
            SendAuth.Resp sendAuthResp = (SendAuth.Resp) baseResp;
            Logger.d(LOG_TAG, "sendAuthResp : " + sendAuthResp.state);
            loginByWeixin(sendAuthResp.code);
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // errCode 0 means success; the activity finishes whether or not the share succeeded.
            if (baseResp.errCode == 0) {
                shareAppSucceed();
            }
            finish();
        }
    }

}
