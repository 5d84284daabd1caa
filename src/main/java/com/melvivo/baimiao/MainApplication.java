package com.melvivo.baimiao;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.melvivo.baimiao.domain.AdLoadInfo;
import com.melvivo.baimiao.domain.OCRTokenInfo;
import com.melvivo.baimiao.domain.UserInfo;

import unnamed.AppUtils;
import unnamed.Downloader;
import unnamed.HttpClient;

/**
 * The application. It holds the session: the user the server returned (kept as JSON in
 * SharedPreferences, so it survives a restart), the OCR token, the ad info and a few app-wide
 * flags. Screens reach it as BaseActivity.app or through getInstance().
 */
public class MainApplication extends Application {

    private static final String PREFS_USER = "user_info";
    private static final String KEY_USER = "userInfo";

    private static MainApplication instance;

    private UserInfo userInfo;
    private OCRTokenInfo ocrTokenInfo;
    private HttpClient httpClient;

    // Set by "bind.or.pay" for a user who must log in first; the VIP page opens after the login.
    private boolean adEnabled;
    private boolean needVersionUp;
    private boolean googleReachable;
    private boolean storageGranted;
    private boolean downloading;

    public static MainApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppUtils.initFileNameFormatters(this);
        loadUserInfo();
    }

    /**
     * Runs once the privacy terms are accepted: restores the saved user.
     */
    public void init() {
        loadUserInfo();
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * The held user's id (a guest's too), 0 when there is none. (Not getUserId: Context already
     * has a getUserId, the Android user's number.)
     */
    public long getCurrentUserId() {
        return userInfo == null ? 0 : userInfo.getId();
    }

    public boolean isUserLoggedIn() {
        return userInfo != null && userInfo.isLogin();
    }

    /**
     * Keeps the user and writes it to SharedPreferences; null clears both (logged out).
     */
    public void saveUserInfo(UserInfo user) {
        userInfo = user;
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_USER, MODE_PRIVATE).edit();
        if (user == null) {
            editor.remove(KEY_USER);
        } else {
            editor.putString(KEY_USER, new Gson().toJson(user));
        }
        editor.apply();
    }

    /**
     * Reads the user saved by saveUserInfo; an unreadable value counts as no user.
     */
    public void loadUserInfo() {
        String json = getSharedPreferences(PREFS_USER, MODE_PRIVATE).getString(KEY_USER, null);
        try {
            userInfo = json == null ? null : new Gson().fromJson(json, UserInfo.class);
        } catch (RuntimeException e) {
            userInfo = null;
        }
    }

    public OCRTokenInfo getOcrToken() {
        return ocrTokenInfo;
    }

    public void setOcrTokenInfo(OCRTokenInfo tokenInfo) {
        ocrTokenInfo = tokenInfo;
    }

    /**
     * Also caches the ads as "data_advertising", where the album grid and the history read them.
     */
    public void setAdLoadInfo(AdLoadInfo info) {
        unnamed.ClickUtils.saveString(this, "data_advertising", new Gson().toJson(info));
    }

    /**
     * True when the device has no connected network.
     */
    public boolean isOffline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    public HttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new HttpClient();
        }
        return httpClient;
    }

    /**
     * Downloads VersionService's update package.
     */
    public Downloader getDownloader() {
        return new Downloader();
    }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    public void setAdEnabled(boolean adEnabled) {
        this.adEnabled = adEnabled;
    }

    public void setNeedVersionUp(boolean needVersionUp) {
        this.needVersionUp = needVersionUp;
    }

    public void setGoogleReachable(boolean googleReachable) {
        this.googleReachable = googleReachable;
    }

    public void setStorageGranted(boolean storageGranted) {
        this.storageGranted = storageGranted;
    }

    /**
     * True while VersionService downloads an update.
     */
    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }
}
