/*
 * Keeps the list it is given, by reference. For example, a list of eight integers describes two
 * lines.
 */
package com.melvivo.baimiao.domain;

import java.util.ArrayList;

/**
 * 识别动画网格线的端点，每四个数（x0, y0, x1, y1）为一条线。以 JSON 缓存在设置里。
 */
public class LinePtsInfo {
    public ArrayList<Integer> pts;

    public LinePtsInfo(ArrayList<Integer> pts) {
        this.pts = pts;
    }

    public ArrayList<Integer> getPts() {
        return pts;
    }
}
