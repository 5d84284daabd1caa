/*
 * Fresco image view that crops to fill and, once a drawable is set, measures itself as a square
 * using the height it is given.
 */
package com.melvivo.baimiao.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;

public class SquareHeightImageView extends SimpleDraweeView {

    public SquareHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public SquareHeightImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    public SquareHeightImageView(Context context) {
        super(context);
        setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    // view 与 drawable 宽高比为 1:1
    @SuppressLint("FloatMath")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is ignored: a 200 px height spec gives a 200 x 200 view. Without a
        // drawable the normal measurement applies.
        if(null != getDrawable()){
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(height, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
