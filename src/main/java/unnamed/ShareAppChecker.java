/*
 * Tells whether three share-target apps are installed by asking the PackageManager about a fixed
 * package name. The three public checks differ only in the constant they pass to isInstalled.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the apps that recognized text can be handed to (by the clipboard) are installed.
 */
public class ShareAppChecker {

    public static final String PACKAGE_WECHAT = "com.tencent.mm";
    public static final String PACKAGE_QQ = "com.tencent.mobileqq";
    public static final String PACKAGE_WEIBO = "com.sina.weibo";

    public static boolean isWechatInstalled(Context context) {
        return isInstalled(context, PACKAGE_WECHAT);
    }

    public static boolean isQQInstalled(Context context) {
        return isInstalled(context, PACKAGE_QQ);
    }

    public static boolean isWeiboInstalled(Context context) {
        return isInstalled(context, PACKAGE_WEIBO);
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, so
            // reaching the next line means it is installed; the returned info is discarded.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
