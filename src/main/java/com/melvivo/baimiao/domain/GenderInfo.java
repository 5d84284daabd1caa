/*
 * Pairs a gender code with its label so a picker can list the choices and show name for each.
 */
package com.melvivo.baimiao.domain;

import unnamed.IPickerViewData;

/**
 * 性别选项：代码和显示的文字。
 */
public class GenderInfo implements IPickerViewData {
    public int id;
    public String name;

    public GenderInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * 选择器上显示的文字。
     */
    @Override
    public String getPickerViewText() {
        return name;
    }
}
