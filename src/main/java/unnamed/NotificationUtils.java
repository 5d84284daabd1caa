/*
 * Asks NotificationManagerCompat whether the user allows this app to post notifications.
 */
package unnamed;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * 通知权限。
 */
public class NotificationUtils {

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
