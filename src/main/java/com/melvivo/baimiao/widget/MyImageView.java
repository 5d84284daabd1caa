package com.melvivo.baimiao.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's image view for icons and small image buttons. It is the camera module's MyImageView
 * (a file URI is decoded at about screen size) under the app's widget package.
 */
public class MyImageView extends cc.prirelia.camera.widget.MyImageView {

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
