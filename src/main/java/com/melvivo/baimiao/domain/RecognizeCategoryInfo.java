/*
 * Wraps a list of RecognizeCategoryItem entries in a Serializable holder. The no-argument
 * constructor starts with an empty list, while the list constructor stores the caller's list
 * itself, which may be null.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 识别记录分类信息
 */
public class RecognizeCategoryInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public ArrayList<RecognizeCategoryItem> items = new ArrayList<>();

    public RecognizeCategoryInfo() {
    }

    public RecognizeCategoryInfo(ArrayList<RecognizeCategoryItem> items) {
        this.items = items;
    }

    public ArrayList<RecognizeCategoryItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<RecognizeCategoryItem> items) {
        this.items = items;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * Prints the list in ArrayList form, e.g. items=[] when it is empty, with each item shown by
     * its own toString.
     */
    @Override
    public String toString() {
        return "RecognizeCategoryInfo{" +
                "items=" + items +
                '}';
    }
}
