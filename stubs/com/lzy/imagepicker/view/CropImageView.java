// Stand-in for com.lzy.imagepicker.view.CropImageView of the lzy ImagePicker library (not served by any registry): only its crop-shape enum is used.
package com.lzy.imagepicker.view;

public class CropImageView {

    public enum Style {RECTANGLE, CIRCLE}
}
