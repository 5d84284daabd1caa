/*
 * A dialog for choosing a payment method. Each method row posts a PayEvent on the default EventBus
 * with its own code and dismisses the dialog. The title row opens WebViewActivity on a help page
 * and leaves the dialog open. Which rows are visible is decided once in onCreateView from two
 * flags, which newInstance sets as plain fields.
 */
package com.melvivo.baimiao.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.melvivo.baimiao.R;
import com.melvivo.baimiao.ui.WebViewActivity;

import unnamed.ClickUtils;
import org.greenrobot.eventbus.EventBus;
import unnamed.PayEvent;

public class DialogPayFragment extends DialogFragment implements View.OnClickListener {

    public LinearLayout googleLayout;
    public LinearLayout alipayLayout;
    public LinearLayout wechatLayout;
    public LinearLayout titleLayout;

    /**
     * Both flags default to true, so every row is shown.
     */
    public boolean showGooglePay = true;
    public boolean showTitleOnly = true;

    public static DialogPayFragment newInstance(boolean showGoogle) {
        DialogPayFragment fragment = new DialogPayFragment();
        fragment.showGooglePay = showGoogle;
        return fragment;
    }

    public static DialogPayFragment newInstance() {
        DialogPayFragment fragment = new DialogPayFragment();
        return fragment;
    }

    /**
     * The second parameter, showGoogleInfo, sets showTitleOnly.
     */
    public static DialogPayFragment newInstance(boolean showGoogle, boolean showGoogleInfo) {
        DialogPayFragment fragment = new DialogPayFragment();
        fragment.showGooglePay = showGoogle;
        fragment.showTitleOnly = showGoogleInfo;
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Outside taps do not dismiss, so the user must pick a method or press close.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        if (ClickUtils.isFastClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.pay_close:
                dismiss();
                break;
            case R.id.pay_alipay:
                // Subscribers tell the method apart by the code: 11001 for pay_alipay, 11002 for
                // pay_wechat and 11003 for pay_google.
                EventBus.getDefault().post(new PayEvent(11001));
                dismiss();
                break;
            case R.id.pay_wechat:
                EventBus.getDefault().post(new PayEvent(11002));
                dismiss();
                break;
            case R.id.pay_google:
                EventBus.getDefault().post(new PayEvent(11003));
                dismiss();
                break;
            case R.id.pay_title:
                // This is the last case, so no break is needed; the dialog stays open behind the
                // web page.
                Intent it = new Intent(getActivity(), WebViewActivity.class);
                it.putExtra("links", "https://help.example/aboutgooglepay.html");
                it.putExtra("title", getResources().getString(R.string.pay_title_tip2));
                startActivity(it);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.cancel_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ui_pay_select, container, false);
        titleLayout = (LinearLayout) view.findViewById(R.id.pay_title);
        googleLayout = (LinearLayout) view.findViewById(R.id.pay_google);
        alipayLayout = (LinearLayout) view.findViewById(R.id.pay_alipay);
        wechatLayout = (LinearLayout) view.findViewById(R.id.pay_wechat);
        View close = view.findViewById(R.id.pay_close);
        close.setOnClickListener(this);
        titleLayout.setOnClickListener(this);
        alipayLayout.setOnClickListener(this);
        wechatLayout.setOnClickListener(this);
        googleLayout.setOnClickListener(this);
        // When showGooglePay is false, both the title row and the pay_google row are hidden.
        if (!showGooglePay) {
            titleLayout.setVisibility(View.GONE);
            googleLayout.setVisibility(View.GONE);
        }

        // This runs after the block above and overrides its hiding of the title. For example,
        // newInstance(false, false) shows the title, hides pay_google, and hides pay_alipay and
        // pay_wechat.
        if (!showTitleOnly) {
            titleLayout.setVisibility(View.VISIBLE);
            alipayLayout.setVisibility(View.GONE);
            wechatLayout.setVisibility(View.GONE);
        }
        return view;
    }
}
