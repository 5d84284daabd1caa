/*
 * Models a text-recognition reply as one serializable object that can hold several result shapes
 * side by side: line results in words_result, request ids in result, table results in forms_result
 * and plain strings in forms_result_youdao. A WordsResult can carry a bounding Location,
 * per-character ResultChar boxes and VertexesLocation points. Table cells (FormResultContent)
 * carry row, column, probability, text and their own points, grouped by FormResultReal into body,
 * header and footer. Every nested type is an inner, non-static class, so creating one needs an
 * existing GeneralResult, as result.new Location(...), and serializing one also writes that
 * enclosing GeneralResult.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;
import java.util.ArrayList;

public class GeneralResult implements Serializable {
    /**
     * The outer class and each nested class declare their own constant, all set to 1, so
     * serialization checks these values instead of computing them from each class's fields.
     */
    public static final long serialVersionUID = 1L;
    public long log_id;
    public int error_code;
    public String error_msg;
    /**
     * Defaults to 0 and is never derived from words_result; setting the list leaves this count
     * unchanged, so a caller must keep the two in step itself.
     */
    public int words_result_num = 0;
    /**
     * Starts at -1 rather than the int default 0 for objects made by the no-argument constructor;
     * the full constructor overwrites it with whatever is passed.
     */
    public int direction = -1;
    /**
     * Each list field starts empty here, so a no-argument object returns empty lists from its
     * getters, not null.
     */
    public ArrayList<WordsResult> words_result = new ArrayList<>();
    public ArrayList<FormResult> result = new ArrayList<>();
    /**
     * Kept as a String, unlike the int words_result_num, and left null by the no-argument
     * constructor; toString then prints it as 'null' in single quotes.
     */
    public String forms_result_num;
    public ArrayList<FormResultReal> forms_result = new ArrayList<>();
    public ArrayList<String> forms_result_youdao = new ArrayList<>();

    /**
     * Leaves every field at its initializer value: 0 and -1 for the two counts, empty lists, null
     * strings, and 0 for the log id and error code.
     */
    public GeneralResult() {

    }

    public int getDirection() {
        return direction;
    }

    public int getError_code() {
        return error_code;
    }

    public String getError_msg() {
        return error_msg;
    }

    /**
     * Returns the live list, not a copy, so adding to it changes this object's state directly.
     */
    public ArrayList<FormResultReal> getForms_result() {
        return forms_result;
    }

    public String getForms_result_num() {
        return forms_result_num;
    }

    public ArrayList<String> getForms_result_youdao() {
        return forms_result_youdao;
    }

    public long getLog_id() {
        return log_id;
    }

    public ArrayList<FormResult> getResult() {
        return result;
    }

    public ArrayList<WordsResult> getWords_result() {
        return words_result;
    }

    public int getWords_result_num() {
        return words_result_num;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    /**
     * Stores the given reference as is; passing null replaces the empty default and makes
     * getForms_result return null.
     */
    public void setForms_result(ArrayList<FormResultReal> forms_result) {
        this.forms_result = forms_result;
    }

    public void setForms_result_num(String forms_result_num) {
        this.forms_result_num = forms_result_num;
    }

    public void setForms_result_youdao(ArrayList<String> forms_result_youdao) {
        this.forms_result_youdao = forms_result_youdao;
    }

    public void setLog_id(long log_id) {
        this.log_id = log_id;
    }

    public void setResult(ArrayList<FormResult> result) {
        this.result = result;
    }

    public void setWords_result(ArrayList<WordsResult> words_result) {
        this.words_result = words_result;
    }

    public void setWords_result_num(int words_result_num) {
        this.words_result_num = words_result_num;
    }

    @Override
    public String toString() {
        // Each list prints through its own toString, which calls every nested object's toString,
        // so the output nests every line, character box and vertex point.
        return "GeneralResult{" +
                "log_id=" + log_id +
                ", error_code=" + error_code +
                ", error_msg='" + error_msg + '\'' +
                ", words_result_num=" + words_result_num +
                ", direction=" + direction +
                ", words_result=" + words_result +
                ", result=" + result +
                ", forms_result_num='" + forms_result_num + '\'' +
                ", forms_result=" + forms_result +
                ", forms_result_youdao=" + forms_result_youdao +
                '}';
    }

    /**
     * Takes all ten fields in declaration order and stores the list references without copying; a
     * null list argument leaves that field null instead of the empty default.
     */
    public GeneralResult(long log_id, int error_code, String error_msg, int words_result_num, int direction, ArrayList<WordsResult> words_result, ArrayList<FormResult> result, String forms_result_num, ArrayList<FormResultReal> forms_result, ArrayList<String> forms_result_youdao) {
        this.log_id = log_id;
        this.error_code = error_code;
        this.error_msg = error_msg;
        this.words_result_num = words_result_num;
        this.direction = direction;
        this.words_result = words_result;
        this.result = result;
        this.forms_result_num = forms_result_num;
        this.forms_result = forms_result;
        this.forms_result_youdao = forms_result_youdao;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public class FormResult implements Serializable {
        public static final long serialVersionUID = 1L;
        public String request_id;

        public FormResult(String request_id) {
            this.request_id = request_id;
        }

        public String getRequest_id() {
            return request_id;
        }

        public void setRequest_id(String request_id) {
            this.request_id = request_id;
        }

        @Override
        public String toString() {
            return "FormResult{" +
                    "request_id='" + request_id + '\'' +
                    '}';
        }
    }

    /**
     * Groups one table's cells into body, header and footer lists plus the table's own
     * vertexes_location points; the only constructor takes all four lists, so a null argument
     * replaces the matching empty default.
     */
    public class FormResultReal implements Serializable {
        public static final long serialVersionUID = 1L;
        public ArrayList<FormResultContent> body = new ArrayList<>();
        public ArrayList<FormResultContent> header = new ArrayList<>();
        public ArrayList<FormResultContent> footer = new ArrayList<>();
        public ArrayList<VertexesLocation> vertexes_location = new ArrayList<>();

        public FormResultReal(ArrayList<FormResultContent> body, ArrayList<FormResultContent> header, ArrayList<FormResultContent> footer, ArrayList<VertexesLocation> vertexes_location) {
            this.body = body;
            this.header = header;
            this.footer = footer;
            this.vertexes_location = vertexes_location;
        }

        public ArrayList<FormResultContent> getBody() {
            return body;
        }

        public ArrayList<FormResultContent> getFooter() {
            return footer;
        }

        public ArrayList<FormResultContent> getHeader() {
            return header;
        }

        public ArrayList<VertexesLocation> getVertexes_location() {
            return vertexes_location;
        }

        public void setBody(ArrayList<FormResultContent> body) {
            this.body = body;
        }

        public void setFooter(ArrayList<FormResultContent> footer) {
            this.footer = footer;
        }

        public void setHeader(ArrayList<FormResultContent> header) {
            this.header = header;
        }

        public void setVertexes_location(ArrayList<VertexesLocation> vertexes_location) {
            this.vertexes_location = vertexes_location;
        }

        @Override
        public String toString() {
            return "FormResultReal{" +
                    "body=" + body +
                    ", header=" + header +
                    ", footer=" + footer +
                    ", vertexes_location=" + vertexes_location +
                    '}';
        }
    }

    public class FormResultContent implements Serializable {
        public static final long serialVersionUID = 1L;
        /**
         * row and column are plain ints with no bounds, so a cell's grid position is whatever the
         * caller sets.
         */
        public int column;
        public int row;
        /**
         * A float with no range check, so any value the caller passes, including one outside 0 to
         * 1, is kept as is.
         */
        public float probability;
        public String words;
        public ArrayList<VertexesLocation> vertexes_location = new ArrayList<>();

        public FormResultContent(int column, int row, float probability, String words, ArrayList<VertexesLocation> vertexes_location) {
            this.column = column;
            this.row = row;
            this.probability = probability;
            this.words = words;
            this.vertexes_location = vertexes_location;
        }

        public int getColumn() {
            return column;
        }

        public float getProbability() {
            return probability;
        }

        public int getRow() {
            return row;
        }

        public ArrayList<VertexesLocation> getVertexes_location() {
            return vertexes_location;
        }

        public String getWords() {
            return words;
        }

        public void setColumn(int column) {
            this.column = column;
        }

        public void setProbability(float probability) {
            this.probability = probability;
        }

        public void setRow(int row) {
            this.row = row;
        }

        public void setVertexes_location(ArrayList<VertexesLocation> vertexes_location) {
            this.vertexes_location = vertexes_location;
        }

        public void setWords(String words) {
            this.words = words;
        }

        @Override
        public String toString() {
            return "FormResultContent{" +
                    "column=" + column +
                    ", row=" + row +
                    ", probability=" + probability +
                    ", words='" + words + '\'' +
                    ", vertexes_location=" + vertexes_location +
                    '}';
        }
    }

    public class WordsResult implements Serializable {
        public static final long serialVersionUID = 1L;
        public int area = 0;
        public ArrayList<ResultChar> chars = new ArrayList<>();
        /**
         * location has no initializer, so a WordsResult from the no-argument constructor has a
         * null location while chars and vertexes_location are empty lists.
         */
        public Location location;
        public String words;
        public ArrayList<VertexesLocation> vertexes_location = new ArrayList<>();

        /**
         * Only WordsResult and Location among the nested types offer a no-argument constructor, so
         * they alone can be built empty and filled through setters.
         */
        public WordsResult() {

        }

        public WordsResult(int area, ArrayList<ResultChar> chars, Location location, String words, ArrayList<VertexesLocation> vertexes_location) {
            this.area = area;
            this.chars = chars;
            this.location = location;
            this.words = words;
            this.vertexes_location = vertexes_location;
        }

        public int getArea() {
            return area;
        }

        public ArrayList<ResultChar> getChars() {
            return chars;
        }

        public Location getLocation() {
            return location;
        }

        public ArrayList<VertexesLocation> getVertexes_location() {
            return vertexes_location;
        }

        public String getWords() {
            return words;
        }

        public void setArea(int area) {
            this.area = area;
        }

        public void setChars(ArrayList<ResultChar> chars) {
            this.chars = chars;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public void setVertexes_location(ArrayList<VertexesLocation> vertexes_location) {
            this.vertexes_location = vertexes_location;
        }

        public void setWords(String words) {
            this.words = words;
        }

        @Override
        public String toString() {
            return "WordsResult{" +
                    "area=" + area +
                    ", chars=" + chars +
                    ", location=" + location +
                    ", words='" + words + '\'' +
                    ", vertexes_location=" + vertexes_location +
                    '}';
        }
    }

    /**
     * Holds just one Location box for a single character, reusing the same box type as a whole
     * line.
     */
    public class ResultChar implements Serializable {
        public static final long serialVersionUID = 1L;
        public Location location;

        public ResultChar(Location location) {
            this.location = location;
        }

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        @Override
        public String toString() {
            return "ResultChar{" +
                    "location=" + location +
                    '}';
        }
    }

    /**
     * Describes a box by left and top plus width and height; far edges are not stored, so a reader
     * computes them, for example left 10 and width 30 give a right edge at 40.
     */
    public class Location implements Serializable {
        public static final long serialVersionUID = 1L;
        public int width;
        public int top;
        public int height;
        public int left;

        /**
         * Parameter order is width, top, height, left, so new Location(30, 5, 12, 10) means width
         * 30, top 5, height 12 and left 10.
         */
        public Location(int width, int top, int height, int left) {
            this.width = width;
            this.top = top;
            this.height = height;
            this.left = left;
        }

        public Location() {

        }

        public int getHeight() {
            return height;
        }

        public int getLeft() {
            return left;
        }

        public int getTop() {
            return top;
        }

        public int getWidth() {
            return width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setLeft(int left) {
            this.left = left;
        }

        public void setTop(int top) {
            this.top = top;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        @Override
        public String toString() {
            // The label is written as lowercase location, unlike the class name, so log text shows
            // location{ rather than Location{.
            return "location{" +
                    "width=" + width +
                    ", top=" + top +
                    ", height=" + height +
                    ", left=" + left +
                    '}';
        }
    }

    /**
     * 识别结果的四边形坐标
     */
    public class VertexesLocation implements Serializable {
        public static final long serialVersionUID = 1L;
        /**
         * x and y are plain ints with no check, so negative values are kept; one instance is a
         * single point, so a shape is held as a list of these in the vertexes_location fields.
         */
        public int x;
        public int y;

        public VertexesLocation(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }

        @Override
        public String toString() {
            return "VertexesLocation{" +
                    "x=" + x +
                    ", y=" + y +
                    '}';
        }
    }
}
