/*
 * Shows a title-less dialog that explains how many recognitions one of four tip types allows, then
 * lets the user cancel or start a bind/pay or share flow by broadcast. newInstance sets the
 * fields, onCreateView inflates the layout, wires the buttons and calls updateTipContent. That
 * method reads recognition info cached in storage; when the cache is blank it posts a signed
 * request whose success handler stores the response and calls updateTipContent again to fill the
 * text. Clicks are throttled, and each handled button dismisses the dialog.
 */
package com.melvivo.baimiao.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.RecognizeDefaultInfo;
import com.melvivo.baimiao.domain.VipLevel;

import java.lang.reflect.Type;

import okhttp3.Headers;

import unnamed.AppUtils;
import unnamed.ClickUtils;
import unnamed.HashUtils;
import unnamed.HttpCallback;
import unnamed.HttpClient;
import unnamed.RequestBuilder;
import unnamed.ToastUtils;

/**
 * VIP 提示对话框，显示当前类型的识别次数说明
 */
public class DialogVipLoginFragment extends DialogFragment implements View.OnClickListener {


    public View rootView;
    /**
     * Fields are assigned directly on the new instance; joinVip and tipType must be set before
     * onCreateView, which reads both.
     */
    public static DialogVipLoginFragment newInstance(MainApplication app, boolean joinVip, int vipType) {

        DialogVipLoginFragment f = new DialogVipLoginFragment();
        f.joinVip = joinVip;
        f.app = app;
        f.tipType = vipType;
        return f;
    }


    public boolean joinVip;
    public TextView contentText;
    public MainApplication app;
    public int tipType;

    private void requestRecognizeInfo(){
        String params = "";
        params = RequestBuilder.build(getActivity(), params);

        // The data-signature header is the uppercased hash of this package's version name followed
        // by the built params, sent alongside a current-millis timestamp.
        String key2 = AppUtils.getVersionName(MainApplication.getInstance(), "com.melvivo.baimiao");
        String result = HashUtils.hash(key2 + params).toUpperCase();


        HttpClient.PostRequest request = MainApplication.getInstance().getHttpClient().post()
                .setUrl(getString(R.string.base_url) + "api/recognize/recognizeInfo")
                .addHeader("time-stamp", System.currentTimeMillis() + "")
                .addHeader("data-signature", result)
                .setBody(params)
                .tag((Object) "api/recognize/recognizeInfo");

        request.execute(new HttpCallback() {
            @Override
            public void onSuccess(Object tag, int id, String response, Headers headers) {
                // A blank response is ignored, so the tip text stays empty.
                if(AppUtils.isBlank(response))
                    return;

                Gson gson = new Gson();
                Type type = new TypeToken<RecognizeDefaultInfo>() {
                }.getType();
                RecognizeDefaultInfo responseInfo = gson.fromJson(response, type);
                if(responseInfo != null) {
                    if (responseInfo.getCode() > 0) {       //json 格式不对
                    } else {
                        // Only responses with code zero or below are cached, and caching must come
                        // before updateTipContent; otherwise that call would find the cache blank
                        // and request again.
                        ClickUtils.putString(MainApplication.getInstance(), "data_recognize_info_default", response);
                        updateTipContent();
                    }
                }


            }

            @Override
            public void onFailure(int error, String errorMsg) {

                // On failure only a toast appears; the dialog text is left unfilled.
                ToastUtils.show("网络错误，请稍后再试");
            }
        });
    }
    public void updateTipContent(){
        String strValue = null;
        // If reading the cache throws NullPointerException, the method returns without touching
        // the text.
        try {
            strValue = ClickUtils.getString(getActivity(), "data_recognize_info_default");
        }catch(NullPointerException e){
            return;
        }

        String textContent = "";
        if(AppUtils.isBlank(strValue)){
            requestRecognizeInfo();
            return;
        }else{
            Type recognizeInfoType = new TypeToken<RecognizeDefaultInfo>() {
            }.getType();

            Gson mRecognizeInfo = new Gson();
            RecognizeDefaultInfo cacheDeafultInfo = mRecognizeInfo.fromJson(strValue, recognizeInfoType);
            // Both limits start at 3 and each level with a set value overwrites them, so the last
            // set level wins: batch values 5, -100, 10 give 10; 5, -100 give 5; all -100 keep 3.
            int recognizeBatch = 3;
            int recognizeTrans = 3;
            int levelsSize = cacheDeafultInfo.getValue().getLevels().size();
            for (int i = 0; i < levelsSize; i++) {
                VipLevel vipLevel = cacheDeafultInfo.getValue().getLevels().get(i);
                // -100 表示该等级未设置此项
                if (vipLevel.getRecognizeBatch() != -100) {
                    recognizeBatch = vipLevel.getRecognizeBatch();
                }
                if (vipLevel.getRecognizeTranslate() != -100) {
                    recognizeTrans = vipLevel.getRecognizeTranslate();
                }
            }
            // An unmatched tipType leaves textContent empty, which clears the view. Type 110001
            // uses the default normal count from the cache, 110002 fills the batch string with 1
            // and recognizeBatch, and 110004 uses a fixed string.
            switch(tipType) {
                case 110001:
                    textContent = String.format(getResources().getString(R.string.vip_tip_content_new_text_normal),
                            cacheDeafultInfo.getValue().getDefaultRecognize().getDefaultNormal());
                    break;
                case 110002:
                    textContent = String.format(getResources().getString(R.string.vip_tip_content_new_text_batch),
                            1,
                            recognizeBatch);
                    break;
                case 110003:
                    textContent = String.format(getResources().getString(R.string.vip_tip_content_new_text_trans),
                            recognizeTrans);
                    break;
                case 110004:
                    textContent = getResources().getString(R.string.vip_tip_content_new_text_trans_nums);
                    break;
            }
            // contentText is assigned in onCreateView, so this needs the view to exist.
            contentText.setText(textContent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Touches outside the dialog do not cancel it; only the buttons close it.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat clicks are dropped so a broadcast is not sent twice.
        if (ClickUtils.isFastClick())
            return;
        int viewId = v.getId();
        Intent intent = new Intent();
        switch (viewId) {
            case R.id.vip_tip_bind_and_pay: {
                        // The bind-or-pay broadcast carries no extras, unlike the share one.
                        intent.setAction("com.melvivo.baimiao.bind.or.pay");
                        getActivity().sendBroadcast(intent);
                        dismiss();
            }
            break;
            case R.id.vip_tip_cancel: {
                dismiss();
            }
            break;
            case R.id.vip_tip_share: {
                intent.setAction("com.melvivo.baimiao.show.share.app");
                // The share broadcast tells receivers it came from this dialog and which tip type
                // was shown.
                intent.putExtra("fromVipLogin", true);
                intent.putExtra("fromVipLoginType", tipType);
                getActivity().sendBroadcast(intent);
                dismiss();
            }
            break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置无标题样式，需在 onCreateView() 之前设置
        setStyle(STYLE_NO_TITLE, R.style.cancel_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ui_vip_share_tip, container, false);
        contentText = rootView.findViewById(R.id.vip_tip_content_tv);
        TextView inviteFriend = rootView.findViewById(R.id.vip_tip_bind_and_pay);
        TextView cancel = rootView.findViewById(R.id.vip_tip_cancel);

        // Without joinVip the button keeps the label from the layout.
        if(joinVip){
            inviteFriend.setText(R.string.join_vip);
        }

        inviteFriend.setOnClickListener(this);
        cancel.setOnClickListener(this);
        rootView.findViewById(R.id.vip_tip_share).setOnClickListener(this);

        // Called after contentText is found, since updateTipContent writes into it and may trigger
        // the network request.
        updateTipContent();
        return rootView;
    }


}
