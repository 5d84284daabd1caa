// Stand-in for Huawei ML Kit's MLText (com.huawei.hms:ml-computer-vision-ocr, Huawei's repository only): recognized text as blocks of lines with their corner points.
package com.huawei.hms.mlsdk.text;

import android.graphics.Point;

import java.util.List;

public class MLText {
    private final List<Block> blocks;

    public MLText(List<Block> blocks) {
        this.blocks = blocks;
    }

    public List<Block> getBlocks() {
        return blocks;
    }

    public static class Block {
        private final List<TextLine> contents;

        public Block(List<TextLine> contents) {
            this.contents = contents;
        }

        public List<TextLine> getContents() {
            return contents;
        }
    }

    public static class TextLine {
        private final String stringValue;
        private final Point[] vertexes;

        public TextLine(String stringValue, Point[] vertexes) {
            this.stringValue = stringValue;
            this.vertexes = vertexes;
        }

        public String getStringValue() {
            return stringValue;
        }

        /**
         * Left top, right top, right bottom, left bottom.
         */
        public Point[] getVertexes() {
            return vertexes;
        }
    }
}
