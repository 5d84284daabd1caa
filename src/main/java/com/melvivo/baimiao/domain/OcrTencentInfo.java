/*
 * Response of a general OCR service: ret and msg at the top, and data holding item_list. Each item
 * is one line of text with its coordinates. Both lists start empty rather than null, so once data
 * is present, iterating item_list or itemcoord needs no null check.
 */
package com.melvivo.baimiao.domain;

import java.util.ArrayList;

/**
 * 腾讯通用 OCR 返回：ret 为 0 表示成功，data.item_list 为识别出的每一行。
 */
public class OcrTencentInfo {
    public int ret;
    public String msg;
    public TencentData data;

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public TencentData getData() {
        return data;
    }

    public static class TencentData {
        public ArrayList<TencentItem> item_list = new ArrayList<>();

        public ArrayList<TencentItem> getItem_list() {
            return item_list;
        }
    }

    /**
     * 一行文字及其位置。
     */
    public static class TencentItem {
        public String itemstring;
        public ArrayList<TencentItemCoord> itemcoord = new ArrayList<>();

        public String getItemstring() {
            return itemstring;
        }

        public ArrayList<TencentItemCoord> getItemcoord() {
            return itemcoord;
        }
    }

    /**
     * 行的外框：左上角和宽高（像素）。
     */
    public static class TencentItemCoord {
        /**
         * A box at x 10, y 20 with width 100 and height 30 spans x 10 to 110 and y 20 to 50.
         */
        public int x;
        public int y;
        public int width;
        public int height;

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
