package com.melvivo.baimiao.domain;

import java.util.ArrayList;

/**
 * 腾讯通用 OCR 返回：ret 为 0 表示成功，data.item_list 为识别出的每一行。
 */
public class OcrTencentInfo {
    public int ret;
    public String msg;
    public TencentData data;

    public OcrTencentInfo(int ret, String msg, TencentData data) {
        this.ret = ret;
        this.msg = msg;
        this.data = data;
    }

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public TencentData getData() {
        return data;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(TencentData data) {
        this.data = data;
    }

    public static class TencentData {
        public ArrayList<TencentItem> item_list = new ArrayList<>();

        public ArrayList<TencentItem> getItem_list() {
            return item_list;
        }

        public void setItem_list(ArrayList<TencentItem> item_list) {
            this.item_list = item_list;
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

        public void setItemstring(String itemstring) {
            this.itemstring = itemstring;
        }

        public void setItemcoord(ArrayList<TencentItemCoord> itemcoord) {
            this.itemcoord = itemcoord;
        }
    }

    /**
     * 行的外框：左上角和宽高（像素）。
     */
    public static class TencentItemCoord {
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

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }
    }
}
