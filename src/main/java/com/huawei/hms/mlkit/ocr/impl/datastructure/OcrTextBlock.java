package com.huawei.hms.mlkit.ocr.impl.datastructure;

import com.huawei.hms.mlkit.ocr.impl.Orientation;

/**
 * the text lines of one OCR result, as handed to the tracker.
 */
public class OcrTextBlock {
    public final OcrTextLine[] textLines;
    public final int[] blockIds;
    public final double confidence;
    public final Orientation orientation;

    /**
     * With null block ids, getBlockIds reads them from the lines.
     */
    public OcrTextBlock(OcrTextLine[] textLines, int[] blockIds, double confidence, Orientation orientation) {
        this.textLines = textLines;
        this.blockIds = blockIds;
        this.confidence = confidence;
        this.orientation = orientation;
    }

    public OcrTextLine[] getTextLines() {
        return textLines;
    }

    /**
     * the min-area rect of each line, in line order.
     */
    public OcrRotatedRect[] getMinAreaRects() {
        OcrRotatedRect[] rects = new OcrRotatedRect[textLines.length];
        for (int i = 0; i < textLines.length; i++) {
            rects[i] = textLines[i].getMinAreaRect();
        }
        return rects;
    }

    public int[] getBlockIds() {
        if (blockIds != null) {
            return blockIds;
        }
        int[] ids = new int[textLines.length];
        for (int i = 0; i < textLines.length; i++) {
            ids[i] = textLines[i].getBlockId();
        }
        return ids;
    }
}
