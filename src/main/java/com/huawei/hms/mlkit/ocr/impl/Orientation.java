/*
 * Four image rotations in quarter turns: none, clockwise, half, counterclockwise.
 */
package com.huawei.hms.mlkit.ocr.impl;

public enum Orientation {
    ROTATE_0,
    ROTATE_90_CLOCKWISE,
    ROTATE_180,
    ROTATE_90_COUNTERCLOCKWISE
}
