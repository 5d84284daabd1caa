/*
 * Base class for the app's fragments, with shared helpers for toasts, dialogs, the soft keyboard,
 * permission checks and background requests. A receiver for the "refresh_data" broadcast is
 * registered in onResume and unregistered in onPause, so refreshData, a logging hook that
 * subclasses override, runs only while the fragment is resumed. The dataLoaded flag is set by
 * onLoadSuccess and cleared by onLoadFailed. Page start and end are reported to MobclickAgent only
 * while the privacy preference is true, and it defaults to true.
 */
package com.melvivo.baimiao.ui.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.umeng.analytics.MobclickAgent;
import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;

import unnamed.Logger;
import unnamed.LoadingDialog;
import unnamed.ApiRequest;
import unnamed.PrefsHelper;
import unnamed.AppUtils;
import unnamed.ToastUtils;

public class BaseFragment extends Fragment {
    /**
     * Static and non-final, so all subclasses share one value; it is also the page name reported
     * to MobclickAgent.
     */
    public static String TAG = BaseFragment.class.getSimpleName();
    public boolean dataLoaded;
    public ProgressDialog progressDialog;
    public LoadingDialog loadingDialog = null;
    public ApiRequest requestTask;
    public MainApplication application;

    public void startRequest(Handler handler, String method, String jsonString) {
        // The request's results are delivered through the handler the caller passes in.
        requestTask = new ApiRequest(handler, method, jsonString, 1);
        requestTask.execute();
    }

    public void onLoadSuccess(int requestCode) {
        dataLoaded = true;
    }

    public void showToast(int resourceId) {
        ToastUtils.show(resourceId);
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only while some view in the activity holds focus, since its
        // window token is needed.
        if (inputMethodManager.isActive() && getActivity().getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            try {
                // Exceptions from dismiss are swallowed, e.g. when the dialog's window is already
                // gone.
                loadingDialog.dismiss();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            // The dialog is dismissed but kept, so showProgressDialog reuses the same instance.
            progressDialog.dismiss();
        }
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void refreshData() {
        Logger.i(TAG, "refreshData()");
    }

    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.melvivo.baimiao.refresh_data")) {
                refreshData();
            }
        }
    };

    public void showLoadingDialog() {
        // loadingDialog is created in onCreate, so this shows nothing if it is called before then.
        if (loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes the application context is MainApplication; init runs on every fragment
        // creation.
        application = (MainApplication) getActivity().getApplicationContext();
        application.init();
        loadingDialog = new LoadingDialog(getActivity(), R.style.dialog);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so the receiver is registered exactly once per
        // resumed period.
        if (refreshReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(refreshReceiver);
        }
        super.onPause();

        if (PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy_aggree", true)) {
            MobclickAgent.onPageEnd(TAG);
        }
    }

    @Override
    public void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.melvivo.baimiao.refresh_data");
        // Not exported: only this app's broadcasts reach it (an unflagged receiver is refused on Android 14).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getActivity().registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(refreshReceiver, filter);
        }

        super.onResume();

        if (PrefsHelper.getBoolean("com.melvivo.baimiao.app_privacy_aggree", true)) {
            MobclickAgent.onPageStart(TAG);
        }
    }

    public void showToast(String message) {
        ToastUtils.show(message);
    }

    public void onLoadFailed(int requestCode) {
        dataLoaded = false;
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    public ProgressDialog showProgressDialog(String title, String message) {
        // A theme of -1 means the default ProgressDialog theme.
        return showProgressDialog(title, message, -1);
    }

    public ProgressDialog showProgressDialog(String title, String message, int theme) {
        // The dialog is built with spinner settings only once; later calls only change its title
        // and message.
        if (progressDialog == null) {
            if (theme > 0) {
                progressDialog = new ProgressDialog(getActivity(), theme);
            } else {
                progressDialog = new ProgressDialog(getActivity());
            }
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
        }
        // An empty title leaves the previous title unchanged.
        if (!AppUtils.isEmpty(title)) {
            progressDialog.setTitle(title);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
        return progressDialog;
    }

    public void toggleKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive()) {
            // Toggles the keyboard: it is shown if hidden and hidden if shown.
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 检查权限
     */
    public boolean checkPermission(@NonNull String permission) {
        // Checks against the hosting activity, so the fragment must be attached.
        return ContextCompat.checkSelfPermission(getActivity(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }
}
