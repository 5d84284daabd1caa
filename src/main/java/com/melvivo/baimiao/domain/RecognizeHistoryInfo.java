/*
 * A Serializable holder for a list of RecognizeHistoryItem entries. The no-argument constructor
 * leaves an empty list, while the list constructor and the setter keep the caller's list itself,
 * so a null argument leaves items null.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 识别记录列表
 */
public class RecognizeHistoryInfo implements Serializable {
    public static final long serialVersionUID = 1L;
    public ArrayList<RecognizeHistoryItem> items = new ArrayList<>();

    public RecognizeHistoryInfo() {
    }

    public RecognizeHistoryInfo(ArrayList<RecognizeHistoryItem> items) {
        this.items = items;
    }

    public ArrayList<RecognizeHistoryItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<RecognizeHistoryItem> items) {
        this.items = items;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * Prints the items in ArrayList form, such as items=[] for an empty list.
     */
    @Override
    public String toString() {
        return "RecognizeHistoryInfo{" +
                "items=" + items +
                '}';
    }
}
