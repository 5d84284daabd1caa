package unnamed;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the screen that was resumed last; screens report themselves in onResume.
 */
public class ActivityTracker {

    private static WeakReference<Activity> resumed = new WeakReference<>(null);

    public static void onResume(Activity activity) {
        resumed = new WeakReference<>(activity);
    }
}
