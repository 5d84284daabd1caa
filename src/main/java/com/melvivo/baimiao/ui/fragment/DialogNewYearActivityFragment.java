/*
 * Shows a dialog for either a promotion code (type 1002) or a VIP level (type 1003), built from a
 * JSON string, and turns its buttons into app broadcasts that carry that JSON. newInstance stores
 * type and json both in fields and in the arguments, and onCreate restores them from the arguments
 * so a recreated fragment gets them back. onCreateView uses Gson to parse the JSON into a
 * PostMessage of the matching payload and fills the matching layout. onClick sends a broadcast,
 * then dismisses.
 */
package com.melvivo.baimiao.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melvivo.baimiao.R;
import com.melvivo.baimiao.domain.PostMessage;
import com.melvivo.baimiao.domain.PromotionInfo;
import com.melvivo.baimiao.domain.VipLevel;

import java.lang.reflect.Type;

import unnamed.ClickUtils;

public class DialogNewYearActivityFragment extends DialogFragment implements View.OnClickListener {

    public int type;
    public String json;

    public View rootView;

    /**
     * Only the arguments survive when the fragment is recreated; the direct field writes serve the
     * first instance.
     */
    public static DialogNewYearActivityFragment newInstance(int type, String json) {
        DialogNewYearActivityFragment fragment = new DialogNewYearActivityFragment();
        fragment.type = type;
        fragment.json = json;
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("json", json);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Outside taps do not cancel the dialog, so it closes only through its buttons.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        // A second tap that comes too soon after the first is ignored, so one broadcast is sent
        // per action.
        if (ClickUtils.isFastClick()) {
            return;
        }
        int id = v.getId();

        Intent intent = new Intent();
        switch (id) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.share:
                if (type == 1002) {
                    intent.setAction("com.melvivo.baimiao.show.share.promotion");
                } else if(type == 1003){
                    intent.setAction("com.melvivo.baimiao.show.share.vip");
                }
                // Receivers get the raw JSON under the "str" extra and parse it themselves.
                intent.putExtra("str", json);
                getActivity().sendBroadcast(intent);
                dismiss();
                break;
            // The copy button exists and has a listener only in the promotion (1002) layout.
            case R.id.copy:
                intent.setAction("com.melvivo.baimiao.copy.promotion");
                intent.putExtra("str", json);
                getActivity().sendBroadcast(intent);
                dismiss();
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.cancel_dialog);
        Bundle args = getArguments();
        if (args != null) {
            // The current field values serve as defaults if the arguments lack a key.
            type = args.getInt("type", type);
            json = args.getString("json", json);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Gson gson = new Gson();

        if (type == 1002) {
            // The TypeToken keeps the generic argument at runtime, so Gson builds the nested
            // PromotionInfo.Promotion value.
            Type promotion = new TypeToken<PostMessage<PromotionInfo.Promotion>>() {
            }.getType();
            PostMessage<PromotionInfo.Promotion> p = gson.fromJson(json, promotion);

            rootView = inflater.inflate(R.layout.ui_dialog_new_year_promotion, container, false);
            TextView promotionName = rootView.findViewById(R.id.promotion_name);
            TextView promotionCode = rootView.findViewById(R.id.promotion_code);
            TextView copy = rootView.findViewById(R.id.copy);
            // The cash rate from the payload is formatted into the localized promotion string.
            promotionName.setText(String.format(getResources().getString(R.string.new_year_promotion_name), p.getValue().getCashRate()));
            promotionCode.setText(p.getValue().getPromotionChar());
            copy.setOnClickListener(this);
        } else if (type == 1003) {
            Type vip = new TypeToken<PostMessage<VipLevel>>() {
            }.getType();
            PostMessage<VipLevel> v = gson.fromJson(json, vip);
            rootView = inflater.inflate(R.layout.ui_dialog_new_year_vip, container, false);
            TextView vipName = rootView.findViewById(R.id.vip_name);
            TextView tip = rootView.findViewById(R.id.share_tip);
            vipName.setText(String.format(getResources().getString(R.string.new_year_vip_name), v.getValue().getName()));
            // A canUpgrade of 1 selects the tip for an upgrade; any other value selects the plain
            // tip.
            if (v.getValue().getCanUpgrade() == 1) {
                tip.setText(R.string.new_year_share_tip_up);
            } else {
                tip.setText(R.string.new_year_share_tip);
            }
        }
        // Both layouts must contain the share and iv_close views.
        TextView share = rootView.findViewById(R.id.share);
        ImageView close = rootView.findViewById(R.id.iv_close);
        close.setOnClickListener(this);
        share.setOnClickListener(this);
        return rootView;
    }
}
