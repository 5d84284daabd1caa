package unnamed;

/**
 * Angle helpers for turning the capture screen's buttons with the device. All values are whole
 * degrees.
 */
public class AngleUtils {

    /**
     * Rounds a sensor orientation (0-359) to the nearest multiple of step, with tolerance degrees
     * of slack on each side: with step 90 and tolerance 45, 44 gives 0, 46 gives 90 and 316 gives
     * 0 again. The result is in 0-359.
     */
    public static int roundOrientation(int orientation, int step, int tolerance) {
        int rounded = ((orientation + tolerance) / step) * step;
        return clampRotation(rounded);
    }

    /**
     * Brings any angle into 0-359: 360 gives 0 and -90 gives 270.
     */
    public static int clampRotation(int degrees) {
        return ((degrees % 360) + 360) % 360;
    }

    /**
     * Brings any angle into -179..180, the shortest turn: 270 gives -90 and -270 gives 90.
     */
    public static int normalizeAngle(int degrees) {
        int angle = clampRotation(degrees);
        return angle > 180 ? angle - 360 : angle;
    }
}
