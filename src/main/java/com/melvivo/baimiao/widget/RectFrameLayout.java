package com.melvivo.baimiao.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame laid over a RectSimpleDraweeView thumbnail (selection and status covers): like the
 * thumbnail, its height is 4/3 of its width.
 */
public class RectFrameLayout extends FrameLayout {

    public RectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // view 宽高比为3:4
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(width * 4 / 3, MeasureSpec.EXACTLY));
    }
}
