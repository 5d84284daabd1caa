package unnamed;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.util.List;

/**
 * Reads the display cutout (notch) of an activity's window, so screens that draw under the
 * status bar can push their top bar below it.
 */
public class NotchHelper {

    public static class NotchInfo {
        public final boolean hasNotch;
        public final int notchHeight;

        public NotchInfo(boolean hasNotch, int notchHeight) {
            this.hasNotch = hasNotch;
            this.notchHeight = notchHeight;
        }

        public boolean hasNotch() {
            return hasNotch;
        }

        public int getNotchHeight() {
            return notchHeight;
        }
    }

    /**
     * The window must be attached (after the first focus change) for the insets to be known;
     * before that, and below API 28, this reports no notch. The height is the tallest cutout
     * rectangle at the top edge, or the safe inset at the top.
     */
    public static NotchInfo getNotchInfo(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || activity == null) {
            return new NotchInfo(false, 0);
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets == null) {
            return new NotchInfo(false, 0);
        }
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout == null) {
            return new NotchInfo(false, 0);
        }
        int height = cutout.getSafeInsetTop();
        List<Rect> rects = cutout.getBoundingRects();
        for (Rect rect : rects) {
            if (rect.top == 0) {
                height = Math.max(height, rect.bottom);
            }
        }
        return new NotchInfo(height > 0, height);
    }
}
