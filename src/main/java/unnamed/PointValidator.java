package unnamed;

import android.content.Context;
import android.graphics.Point;

/**
 * Checks on detected corner sets, and the screen measures the capture screen sizes its panels
 * with (those hand on to AppUtils).
 */
public class PointValidator {

    /**
     * True for exactly four non-null points that are not all the same point, so an empty or
     * collapsed detection counts as none.
     */
    public static boolean isValidPoints(Point[] points) {
        if (points == null || points.length != 4) {
            return false;
        }
        for (Point point : points) {
            if (point == null) {
                return false;
            }
        }
        for (int i = 1; i < points.length; i++) {
            if (!points[i].equals(points[0])) {
                return true;
            }
        }
        return false;
    }

    public static int dpToPx(Context context, float dp) {
        return AppUtils.dpToPx(context, dp);
    }

    public static int getScreenWidth(Context context) {
        return AppUtils.getScreenWidth(context);
    }

    public static int getScreenHeight(Context context) {
        return AppUtils.getScreenHeight(context);
    }
}
