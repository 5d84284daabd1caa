/*
 * Holds one frame's recognized text lines as an OcrTextBlock, together with the frame image and,
 * where a tracker produced them, updated rotated rectangles for the lines. One constructor wraps
 * existing parts. The other converts the first block of a recognition Text, fitting a minimum-area
 * rotated rectangle to each line's corner points. toText goes the other way: it rebuilds a
 * single-block Text whose line corners come from trackedLocations and whose strings, elements and
 * language come from the stored lines. getRotatedRects returns the tracker's rectangles when
 * present and the block's own rectangles otherwise.
 */
package com.huawei.hms.mlkit.ocr.impl.datastructure;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;

import com.huawei.hms.mlkit.ocr.impl.FocusShootOCREngine;
import com.huawei.hms.mlkit.ocr.impl.Orientation;
import com.huawei.hms.mlkit.ocr.impl.text.Text;
import com.huawei.hms.mlkit.ocr.impl.text.TextBlock;
import com.huawei.hms.mlkit.ocr.impl.text.TextElement;
import com.huawei.hms.mlkit.ocr.impl.text.TextLine;
import com.huawei.hms.mlkit.ocr.impl.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * store the text information used by tracking workflow
 */
public class FrameInfo {
    public static final String TAG = FrameInfo.class.getSimpleName();
    /**
     * The maximum degrees of redundancy
     */
    public static final int ORIENTATION_SWAP_LIMIT_DEGREE = -20;

    /**
     * Max 90 degrees to clockwise rotate
     */
    public static final int DEGREE_90 = 90;

    /**
     * The length of text scoring box
     */
    public static final int POINTS_LENGTH = 4;

    /**
     * The length of text box
     */
    public static final int POINT_SIZE = 4;
    /**
     * Null when the Text constructor was given a null bitmap.
     */
    public final OcrImage ocrImage;

    /**
     * text box format information
     */
    public final OcrTextBlock textBlock;

    /**
     * Box-tracking coordinate
     */
    public final OcrRotatedRect[] trackedLocations;

    public float[] wordLocations = null;

    /**
     * Only textBlock is required; the image and both arrays may be null and are kept as the same
     * references the caller passed.
     */
    public FrameInfo(OcrImage ocrImage, OcrTextBlock textBlock, OcrRotatedRect[] trackedLocations,
                      float[] wordLocations) {
        Objects.requireNonNull(textBlock);
        this.ocrImage = ocrImage;
        this.textBlock = textBlock;
        this.trackedLocations = trackedLocations;
        this.wordLocations = wordLocations;
    }

    /**
     * Reads only the first block of text, so an empty block list makes get(0) throw.
     * trackedLocations stays null, so getRotatedRects falls back to the block's rectangles.
     */
    public FrameInfo(Text text, Bitmap bitmap) {
        final TextBlock input = text.getBlocks().get(0);
        final List<TextLine> textLines = input.getTextLines();
        final int length = textLines.size();
        final OcrTextLine[] ocrTextLines = new OcrTextLine[length];
        String.format(Locale.ROOT, "received ocr length: %d", length);
        OcrTextLine outline;
        for (int idx = 0; idx < length; ++idx) {
            outline = parseOneLine(textLines.get(idx));
            ocrTextLines[idx] = outline;
        }
        textBlock = new OcrTextBlock(ocrTextLines, null, 1.0, Orientation.ROTATE_0);
        trackedLocations = null;
        if (bitmap == null) {
            Log.i(TAG, "bitmap is null");
            ocrImage = null;
            return;
        }
        ocrImage = new OcrImage(bitmap);
    }

    /**
     * Turns each character into an element carrying its rect and its one-character string; a null
     * array gives an empty list.
     */
    private List<TextElement> OcrCharacterToTextElement(OcrCharacter[] ocrCharacters) {
        List<TextElement> childelements = new ArrayList<>();
        TextElement child;
        if (ocrCharacters != null) {
            for (OcrCharacter ocrCharacter:ocrCharacters) {
                child = new TextElement();
                child.setElementRect(ocrCharacter.getRect());
                child.setValue("" + ocrCharacter.getUnicode());
                childelements.add(child);
            }
        }
        return childelements;
    }

    /**
     * Flattens the corners into x0, y0, x1, y1 and so on for the engine. The engine's result is
     * read as center x, center y, width, height and angle.
     */
    private OcrRotatedRect getRotatedRect(Point[] cornerPoints) {
        int[] rectCorner = new int[cornerPoints.length * 2];
        int index = 0;
        for (Point point : cornerPoints) {
            rectCorner[index] = point.x;
            rectCorner[index + 1] = point.y;
            index += 2;
        }
        float[] outCorners = FocusShootOCREngine.calculateMinRectFromCorner(rectCorner);
        OcrRotatedRect ocrRotatedRect = new OcrRotatedRect(outCorners);
        // Rotate steeply tilted tall rects by 90 degrees and swap their sides
        if (ocrRotatedRect.angle < ORIENTATION_SWAP_LIMIT_DEGREE
                && ocrRotatedRect.size.width < ocrRotatedRect.size.height) {
            // Example: angle -70 with width 10 and height 40 becomes angle 20 with width 40 and
            // height 10. By the corner formula in OcrRotatedRect.points, this describes the same
            // rectangle as wide instead of tall.
            ocrRotatedRect.angle += DEGREE_90;
            float tmp = ocrRotatedRect.size.width;
            ocrRotatedRect.size.width = ocrRotatedRect.size.height;
            ocrRotatedRect.size.height = tmp;
        }
        return ocrRotatedRect;
    }

    /**
     * The corner points stored in the line come from the fitted rectangle, not from the input
     * corners.
     */
    private OcrTextLine parseOneLine(TextLine textLine) {
        final String value = textLine.getValue();
        final int blockId = textLine.getBlockId();
        final OcrRotatedRect rotatedRect = getRotatedRect(textLine.getCornerPoints());
        PointF[] points = new PointF[POINTS_LENGTH];
        rotatedRect.points(points);
        final OcrTextLine ocrTextLine = new OcrTextLine(value, rotatedRect, points, blockId);
        ocrTextLine.setElements(OcrTextLine.textElementToOcrTextElement(textLine.getElements()));
        ocrTextLine.setLanguage(textLine.getLanguageType());
        return ocrTextLine;
    }

    /**
     * Gets the number of OcrTextLines in the OcrTextBlock.
     *
     * @return number of text in the text block,return 0 if text block is null.
     */
    public int getNumTextLines() {
        // Zero when the block has no line array.
        if (textBlock != null && textBlock.getTextLines() != null) {
            return textBlock.getTextLines().length;
        } else {
            return 0;
        }
    }

    public OcrImage getOcrImage() {
        return ocrImage;
    }

    public OcrRotatedRect[] getRotatedRects() {
        // Tracker output when present, else the block's own rectangles.
        return trackedLocations == null ? textBlock.getMinAreaRects() : trackedLocations;
    }

    /**
     * Gets text block.
     *
     * @return text block
     */
    public OcrTextBlock getTextBlock() {
        return textBlock;
    }

    /**
     * Get the tracked locations.
     *
     * @return the tracked locations.
     */
    public OcrRotatedRect[] getTrackedLocations() {
        return trackedLocations;
    }

    /**
     * Requires trackedLocations to be set, since their length is read directly. Each output line
     * pairs the i-th stored line with the i-th tracked rectangle. Both the block value and the
     * page value are the line texts joined by newlines.
     */
    public Text toText() {
        final List<TextBlock> outBlocks = new ArrayList<>();
        final TextBlock outBlock = new TextBlock();
        final List<TextLine> outLines = new ArrayList<>();
        final OcrTextLine[] lines = textBlock.getTextLines();
        textBlock.getBlockIds();
        int length = lines.length;
        int trackLength = trackedLocations.length;
        TextLine copy;
        StringBuilder textBuilder = new StringBuilder(0);
        Point[] boundaryPoints = new Point[POINTS_LENGTH];
        PointF[] pts = new PointF[POINTS_LENGTH];
        Point[] point;
        int pageLanguage = 0;
        // Only the first min(lines, tracked) lines are output. With 5 lines and 3 tracked
        // rectangles the last two lines are dropped; with more rectangles than lines the extras
        // are ignored.
        if (trackLength != length) {
            if (trackLength > length) {
                Log.e(TAG, "tracking return length is more than string length!");
            } else {
                Log.e(TAG, "tracking return length is less than string length!");
                length = trackLength;
            }
        }
        for (int idx = 0;idx < length;++idx) {
            copy = new TextLine();
            // need to convert to four corner points of a quad.
            point = new Point[POINT_SIZE];
            trackedLocations[idx].points(pts);
            for (int it = 1;it < POINT_SIZE;++it) {
                point[it - 1] = new Point((int) pts[it].x, (int) pts[it].y);
            }
            point[POINT_SIZE - 1] = new Point((int) pts[0].x, (int) pts[0].y);
            copy.setCornerPoints(point);

            copy.setValue(lines[idx].getText());
            copy.setBlockId(lines[idx].getBlockId());
            copy.setElements(OcrTextLine.ocrTextElementToTextElement(lines[idx].getElements()));
            copy.setLanguageType(lines[idx].getLanguage());
            String.format(Locale.ROOT, "add %s" + "to new text", copy.getElements().size());
            outLines.add(copy);
            // boundaryPoints starts as four null entries; each line's corners are passed to
            // BitmapUtils.extendPoints, and its final result becomes the block's corners.
            boundaryPoints = BitmapUtils.extendPoints(boundaryPoints, point);
            textBuilder.append(lines[idx].getText());
            if (idx != length - 1) {
                textBuilder.append("\n");
            }
            // The page language is the last output line's language, or 0 when no line is output.
            pageLanguage = lines[idx].getLanguage();
        }
        outBlock.setTextLines(outLines);
        outBlock.setCornerPoints(boundaryPoints);

        outBlock.setValue(textBuilder.toString());
        outBlocks.add(outBlock);
        Text returnValue = new Text();
        returnValue.setBlocks(outBlocks);
        returnValue.setPageLanguage(pageLanguage);
        returnValue.setValue(textBuilder.toString());
        return returnValue;
    }
}
