/*
 * A recognised line whose element list can be converted in both directions between OcrTextElement,
 * which holds float PointF corners, and TextElement, which holds int Point corners. A round trip
 * keeps whole-number corners but loses any fraction, because the float-to-int step truncates.
 * elements is a mutable list that starts empty and can be replaced through setElements, and
 * language starts at 0.
 */
package com.huawei.hms.mlkit.ocr.impl.datastructure;

import android.graphics.Point;
import android.graphics.PointF;

import com.huawei.hms.mlkit.ocr.impl.text.TextElement;

import java.util.ArrayList;
import java.util.List;

/**
 * one recognized text line: its text, its min-area rect, the four corners of that rect and the
 * block it belongs to.
 */
public class OcrTextLine {
    public final String text;
    public final OcrRotatedRect minAreaRect;
    public final PointF[] points;
    public final int blockId;
    public List<OcrTextElement> elements = new ArrayList<>();
    public int language = 0;

    public OcrTextLine(String text, OcrRotatedRect minAreaRect, PointF[] points, int blockId) {
        this.text = text;
        this.minAreaRect = minAreaRect;
        this.points = points;
        this.blockId = blockId;
    }

    /**
     * A null list yields an empty list. Corner points become PointF.
     */
    public static List<OcrTextElement> textElementToOcrTextElement(List<TextElement> textElements) {
        List<OcrTextElement> out = new ArrayList<>();
        if (textElements != null) {
            for (TextElement element : textElements) {
                Point[] corners = element.getCornerPoints();
                // Null corners are passed on as null, which OcrTextElement stores as an empty
                // array, so converting back yields an empty Point array, not null.
                PointF[] points = null;
                if (corners != null) {
                    points = new PointF[corners.length];
                    for (int i = 0; i < corners.length; i++) {
                        points[i] = new PointF(corners[i].x, corners[i].y);
                    }
                }
                out.add(new OcrTextElement(element.getValue(), element.getProbability(),
                        element.getElementRect(), points));
            }
        }
        return out;
    }

    /**
     * A null list yields an empty list. Corner points are truncated to int.
     */
    public static List<TextElement> ocrTextElementToTextElement(List<OcrTextElement> ocrTextElements) {
        List<TextElement> out = new ArrayList<>();
        if (ocrTextElements != null) {
            for (OcrTextElement element : ocrTextElements) {
                TextElement copy = new TextElement();
                copy.setValue(element.value);
                copy.setProbability(element.probability);
                copy.setElementRect(element.elementRect);
                // Never null here, since the OcrTextElement constructor swaps a null array for an
                // empty one.
                PointF[] corners = element.getCornerPoints();
                Point[] points = new Point[corners.length];
                for (int i = 0; i < corners.length; i++) {
                    // The cast truncates toward zero: 12.7 gives 12 and -0.5 gives 0.
                    points[i] = new Point((int) corners[i].x, (int) corners[i].y);
                }
                copy.setCornerPoints(points);
                out.add(copy);
            }
        }
        return out;
    }

    public String getText() {
        return text;
    }

    public int getBlockId() {
        return blockId;
    }

    public OcrRotatedRect getMinAreaRect() {
        return minAreaRect;
    }

    public List<OcrTextElement> getElements() {
        return elements;
    }

    public void setElements(List<OcrTextElement> elements) {
        this.elements = elements;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }
}
