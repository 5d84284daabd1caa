/*
 * Models a reply as a tree of nested objects. YouDaoInfo carries errorCode and a Result, and the
 * Result carries an orientation, a list of table strings and a list of regions. Each region
 * carries its own list of lines, and each line holds a boundingBox and its text. All three nested
 * classes are non-static inner classes of YouDaoInfo that implement Serializable, so each instance
 * is tied to an enclosing YouDaoInfo. Lists are stored and returned by reference, so changes made
 * through a getter's list show up in this object and in its toString output.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 有道返回信息
 */
public class YouDaoInfo implements Serializable {
    /**
     * 序列号
     */
    public static final long serialVersionUID = 1L;

    /**
     * Stored as received; nothing here checks it before Result is read.
     */
    public int errorCode;
    /**
     * The capitalized name is kept as it stands. The constructor and setResult assign it without
     * this because their parameter is spelled result, so the two names never clash.
     */
    public YouDaoResultInfo Result;

    public YouDaoInfo(int errorCode, YouDaoResultInfo result) {
        this.errorCode = errorCode;
        Result = result;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public YouDaoResultInfo getResult() {
        return Result;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setResult(YouDaoResultInfo result) {
        Result = result;
    }

    @Override
    public String toString() {
        return "YouDaoInfo{" +
                "errorCode=" + errorCode +
                ", Result=" + Result +
                '}';
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    /**
     * 定义有道返回的整个结果的Result对象
     */
    public class YouDaoResultInfo implements Serializable {

        public String orientation;
        /**
         * These empty-list initializers run before the constructor body, which then overwrites
         * both fields with its arguments. Through the constructor, a null argument therefore
         * leaves the field null rather than empty.
         */
        public ArrayList<String> tables = new ArrayList<>();
        public ArrayList<YouDaoRegion> regions = new ArrayList<>();

        public YouDaoResultInfo(String orientation, ArrayList<String> tables, ArrayList<YouDaoRegion> regions) {
            this.orientation = orientation;
            // Stores the caller's list itself rather than a copy, so later changes the caller
            // makes to that list are seen here.
            this.tables = tables;
            this.regions = regions;
        }

        public String getOrientation() {
            return orientation;
        }

        public ArrayList<YouDaoRegion> getRegions() {
            return regions;
        }

        public ArrayList<String> getTables() {
            return tables;
        }

        public void setOrientation(String orientation) {
            this.orientation = orientation;
        }

        public void setRegions(ArrayList<YouDaoRegion> regions) {
            this.regions = regions;
        }

        public void setTables(ArrayList<String> tables) {
            this.tables = tables;
        }

        @Override
        public String toString() {
            // tables and regions print through ArrayList.toString, which calls
            // YouDaoRegion.toString and in turn YouDaoLine.toString, so one call renders the whole
            // tree down to each line's text.
            return "YouDaoResultInfo{" +
                    "orientation='" + orientation + '\'' +
                    ", tables=" + tables +
                    ", regions=" + regions +
                    '}';
        }
    }

    /**
     * 定义有道region对象
     */
    public class YouDaoRegion implements Serializable {
        public String boundingBox;
        public String dir;
        public String lang;
        /**
         * As in YouDaoResultInfo, this empty list is always replaced by the constructor argument,
         * so a null lines argument leaves the field null.
         */
        public ArrayList<YouDaoLine> lines = new ArrayList<>();

        public YouDaoRegion(String boundingBox, String dir, String lang, ArrayList<YouDaoLine> lines) {
            this.boundingBox = boundingBox;
            this.dir = dir;
            this.lang = lang;
            this.lines = lines;
        }

        public String getBoundingBox() {
            return boundingBox;
        }

        public String getDir() {
            return dir;
        }

        public String getLang() {
            return lang;
        }

        public ArrayList<YouDaoLine> getLines() {
            return lines;
        }

        public void setBoundingBox(String boundingBox) {
            this.boundingBox = boundingBox;
        }

        public void setDir(String dir) {
            this.dir = dir;
        }

        public void setLang(String lang) {
            this.lang = lang;
        }

        public void setLines(ArrayList<YouDaoLine> lines) {
            this.lines = lines;
        }

        @Override
        public String toString() {
            return "YouDaoRegion{" +
                    "boundingBox='" + boundingBox + '\'' +
                    ", dir='" + dir + '\'' +
                    ", lang='" + lang + '\'' +
                    ", lines=" + lines +
                    '}';
        }
    }

    /**
     * 定义有道行对象
     */
    public class YouDaoLine implements Serializable {
        public String boundingBox;
        public String text;

        /**
         * A line is the leaf of the tree: a bounding-box string and its text, both stored without
         * checks.
         */
        public YouDaoLine(String boundingBox, String text) {
            this.boundingBox = boundingBox;
            this.text = text;
        }

        public String getBoundingBox() {
            return boundingBox;
        }

        public String getText() {
            return text;
        }

        public void setBoundingBox(String boundingBox) {
            this.boundingBox = boundingBox;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            // For boundingBox 'b' and text 'hi' this yields YouDaoLine{boundingBox='b',
            // text='hi'}, and a null text prints as 'null'.
            return "YouDaoLine{" +
                    "boundingBox='" + boundingBox + '\'' +
                    ", text='" + text + '\'' +
                    '}';
        }
    }
}
