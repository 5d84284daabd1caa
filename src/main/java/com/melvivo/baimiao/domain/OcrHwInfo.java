/*
 * Holds a recognition result as a three-level tree: an OcrHwInfo owns a list of HwBlockInfo
 * blocks, each block owns a list of HwTextLineInfo lines, and each line carries its corner points,
 * an int language type, a float probability and its text. The nested types are inner (non-static)
 * classes, so code outside must create them through an existing OcrHwInfo, as in info.new
 * HwBlockInfo(lines). Calling toString on the root walks the whole tree, because each list prints
 * its elements with their own toString.
 */
package com.melvivo.baimiao.domain;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Arrays;

public class OcrHwInfo {
    /**
     * The constructor replaces this empty list with its argument, so passing null leaves blocks
     * null. The constructor and the setter keep the caller's list itself rather than a copy, so
     * later changes to that list show here.
     */
    public ArrayList<HwBlockInfo> blocks = new ArrayList<>();

    public OcrHwInfo (ArrayList<HwBlockInfo> blocks) {
        this.blocks = blocks;
    }

    public ArrayList<HwBlockInfo> getBlocks() {
        return blocks;
    }

    public void setBlocks(ArrayList<HwBlockInfo> blocks) {
        this.blocks = blocks;
    }

    @Override
    public String toString() {
        return "OcrHwInfo{" +
                "blocks=" + blocks +
                '}';
    }

    /**
     * Each instance is tied to the OcrHwInfo it was created through. It keeps a reference to the
     * lines list it was given, not a copy.
     */
    public class HwBlockInfo {
        public ArrayList<HwTextLineInfo> textLines = new ArrayList<>();

        public HwBlockInfo(ArrayList<HwTextLineInfo> textLines) {
            this.textLines = textLines;
        }

        public ArrayList<HwTextLineInfo> getTextLines() {
            return textLines;
        }

        public void setTextLines(ArrayList<HwTextLineInfo> textLines) {
            this.textLines = textLines;
        }

        @Override
        public String toString() {
            return "HwBlockInfo{" +
                    "textLines=" + textLines +
                    '}';
        }
    }

    public class HwTextLineInfo {
        /**
         * toString prints this array through Arrays.toString, so a null array shows as null and a
         * filled one shows each point's own toString inside square brackets.
         */
        public Point[] cornerPoints;

        public int languageType;

        public float probability;

        public String value;

        public HwTextLineInfo(Point[] cornerPoints, int languageType, float probability, String value) {
            this.cornerPoints = cornerPoints;
            this.languageType = languageType;
            this.probability = probability;
            this.value = value;
        }

        public Point[] getCornerPoints() {
            return cornerPoints;
        }

        public int getLanguageType() {
            return languageType;
        }

        public float getProbability() {
            return probability;
        }

        public String getValue() {
            return value;
        }

        public void setCornerPoints(Point[] cornerPoints) {
            this.cornerPoints = cornerPoints;
        }

        public void setLanguageType(int languageType) {
            this.languageType = languageType;
        }

        public void setProbability(float probability) {
            this.probability = probability;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return "HwTextLineInfo{" +
                    "cornerPoints=" + Arrays.toString(cornerPoints) +
                    ", languageType=" + languageType +
                    ", probability=" + probability +
                    ", value='" + value + '\'' +
                    '}';
        }
    }

}
