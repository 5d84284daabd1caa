/*
 * Models a text-recognition reply with a code, a message, a request id, a status int and a
 * HuoShanData payload. HuoShanData holds three lists: line_rects of HuoShanDataLineRect boxes,
 * line_texts of strings, and polygons as lists of lists of Integer lists. Both nested classes are
 * static, so they can be built on their own, as new OcrHuoShanInfo.HuoShanData(...), without an
 * enclosing reply, and they hold no hidden reference to one. None of these types implements
 * Serializable, and each offers only a constructor that takes every field.
 */
package com.melvivo.baimiao.domain;

import java.util.ArrayList;

public class OcrHuoShanInfo {

    /**
     * code and status are two separate ints, both stored without checks; the class never combines
     * them, so a reader must examine each on its own.
     */
    public int code;
    public String message;
    public String request_id;
    public int status;
    /**
     * May be null; toString then prints data=null, since string concatenation turns a null
     * reference into the text null.
     */
    public HuoShanData data;

    public OcrHuoShanInfo(int code, String message, String request_id, int status, HuoShanData data) {
        this.code = code;
        this.message = message;
        this.request_id = request_id;
        this.status = status;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public HuoShanData getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public String getRequest_id() {
        return request_id;
    }

    public int getStatus() {
        return status;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(HuoShanData data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRequest_id(String request_id) {
        this.request_id = request_id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "OcrHuoShanInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", request_id='" + request_id + '\'' +
                ", status=" + status +
                ", data=" + data +
                '}';
    }

    public static class HuoShanData {
        public ArrayList<HuoShanDataLineRect> line_rects = new ArrayList<>();
        /**
         * Nothing here links an index in this list to the same index in line_rects or polygons,
         * and the three lengths are never checked against each other.
         */
        public ArrayList<String> line_texts = new ArrayList<>();
        /**
         * Three levels deep: the outer list holds entries, each entry is a list, and each of those
         * is a list of boxed Integer values, which, unlike int, can hold null.
         */
        public ArrayList<ArrayList<ArrayList<Integer>>> polygons = new ArrayList<>();

        /**
         * The only constructor stores all three list references as given, so the empty initializer
         * lists are always replaced; a null argument leaves that list null.
         */
        public HuoShanData(ArrayList<HuoShanDataLineRect> line_rects, ArrayList<String> line_texts, ArrayList<ArrayList<ArrayList<Integer>>> polygons) {
            this.line_rects = line_rects;
            this.line_texts = line_texts;
            this.polygons = polygons;
        }

        public ArrayList<HuoShanDataLineRect> getLine_rects() {
            return line_rects;
        }

        public ArrayList<String> getLine_texts() {
            return line_texts;
        }

        public ArrayList<ArrayList<ArrayList<Integer>>> getPolygons() {
            return polygons;
        }

        public void setLine_rects(ArrayList<HuoShanDataLineRect> line_rects) {
            this.line_rects = line_rects;
        }

        public void setLine_texts(ArrayList<String> line_texts) {
            this.line_texts = line_texts;
        }

        public void setPolygons(ArrayList<ArrayList<ArrayList<Integer>>> polygons) {
            this.polygons = polygons;
        }

        @Override
        public String toString() {
            return "HuoShanData{" +
                    "line_rects=" + line_rects +
                    ", line_texts=" + line_texts +
                    ", polygons=" + polygons +
                    '}';
        }
    }

    /**
     * Box given by x, y, width and height in that constructor order; far edges are not stored, so
     * with x 5 and width 20 the right edge is at 25.
     */
    public static class HuoShanDataLineRect {
        public int x;
        public int y;
        public int width;
        public int height;

        public HuoShanDataLineRect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }

        @Override
        public String toString() {
            // Prints x and y before width and height, matching the constructor order, so a logged
            // box reads in the same order it was built.
            return "HuoShanDataLineRect{" +
                    "x=" + x +
                    ", y=" + y +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }
    }

}
