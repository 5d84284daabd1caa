package com.huawei.hms.mlkit.ocr.impl.utils;

import com.huawei.hms.mlkit.ocr.impl.text.Text;
import com.huawei.hms.mlkit.ocr.impl.text.TextBlock;

import java.util.List;

public class TrackingUtils {
    /**
     * The tracker starts from the first block only, so a text is empty when it has no first block or
     * that block has no lines.
     */
    public static boolean isTextEmpty(Text text) {
        if (text == null) {
            return true;
        }
        List<TextBlock> blocks = text.getBlocks();
        if (blocks == null || blocks.isEmpty() || blocks.get(0) == null) {
            return true;
        }
        return blocks.get(0).getTextLines() == null || blocks.get(0).getTextLines().isEmpty();
    }
}
