package unnamed;

import android.content.Context;

/**
 * Grid sizes of the image lists.
 */
public class DisplayUtils {

    /**
     * The number of columns of an image grid: the grids use three, whatever the screen width.
     */
    public static int getColumnCount(Context context) {
        return DensityUtils.GRID_COLUMNS;
    }
}
