/*
 * Reads the active network through ConnectivityManager. All three public checks use
 * getActiveNetworkInfo, so a missing service or no active network counts as not connected.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 当前网络状态。
 */
public class NetworkUtils {

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is missing or no network is active.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * 当前网络的 ConnectivityManager 类型（TYPE_MOBILE 0、TYPE_WIFI 1 ……），没有连接时为 -1。
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiNetwork(Context context) {
        // No connection gives -1, which never equals TYPE_WIFI, so this is false.
        return getNetworkType(context) == ConnectivityManager.TYPE_WIFI;
    }
}
