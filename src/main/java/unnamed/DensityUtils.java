/*
 * Sizes the square cells of a thumbnail grid that always has three columns, from the screen width
 * and a fixed dp spacing.
 */
package unnamed;

import android.content.Context;

/**
 * 三列缩略图网格的尺寸。
 */
public class DensityUtils {

    /**
     * 网格的列数。
     */
    public static final int GRID_COLUMNS = 3;
    /**
     * 网格的间距（dp），与网格的 GridSpaceDecoration 一致。
     */
    public static final float GRID_SPACING_DP = 6.0f;

    /**
     * 一个格子的边长（像素）：屏幕宽度减去列间和两侧的间距后三等分。
     */
    public static int getItemSize(Context context) {
        int spacing = AppUtils.dpToPx(context, GRID_SPACING_DP);
        // The spacing appears four times: between the columns and at both sides. For example, with
        // a 1080 px screen and 18 px of spacing: (1080 − 72) / 3 = 336. Integer division drops any
        // remainder.
        return (AppUtils.getScreenWidth(context) - spacing * (GRID_COLUMNS + 1)) / GRID_COLUMNS;
    }

    /**
     * 网格的列数：不论屏幕宽度，都是三列。
     */
    public static int getColumnCount(Context context) {
        return GRID_COLUMNS;
    }
}
