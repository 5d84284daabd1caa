package com.melvivo.baimiao.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Grid layout manager that, when the RecyclerView's height is not fixed (wrap_content, or inside
 * a scrolling parent), measures the list at the full height of all its rows. RecyclerView's
 * auto-measure does this; it stays on here.
 */
public class FullyGridLayoutManager extends GridLayoutManager {

    public FullyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }
}
