/*
 * Holds a reply made of an int code, a message and a RecognizeDefault value. That value pairs one
 * RecognizeDefaultValue, which has four int fields, with a list of VipLevel entries. Both nested
 * types are inner (non-static) Serializable classes, so they are built through an existing
 * RecognizeDefaultInfo, and serializing either one also writes that enclosing object. Nothing here
 * checks or combines the ints; they are read back exactly as stored.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 识别默认权益信息
 */
public class RecognizeDefaultInfo implements Serializable {
    /**
     * This id applies to the outer class only. The two inner classes declare none, so Java derives
     * their ids from their shape, and those ids change when their fields change.
     */
    public static final long serialVersionUID = 1L;
    public int code;
    public String message;
    public RecognizeDefault value;

    public RecognizeDefaultInfo (int code, String message, RecognizeDefault value) {
        this.code = code;
        this.message = message;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public RecognizeDefault getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(RecognizeDefault value) {
        this.value = value;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return "RecognizeDefaultInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }

    /**
     * Create it with info.new RecognizeDefault(value, levels). Its serialized form includes the
     * enclosing RecognizeDefaultInfo through the hidden outer reference.
     */
    public class RecognizeDefault implements Serializable {
        public RecognizeDefaultValue defaultRecognize;
        /**
         * The constructor replaces this empty list with its argument, so a null levels argument
         * leaves the field null. The given list is shared, not copied.
         */
        public ArrayList<VipLevel> levels = new ArrayList<>();

        public RecognizeDefault(RecognizeDefaultValue defaultRecognize, ArrayList<VipLevel> levels) {
            this.defaultRecognize = defaultRecognize;
            this.levels = levels;
        }

        public RecognizeDefaultValue getDefaultRecognize() {
            return defaultRecognize;
        }

        public ArrayList<VipLevel> getLevels() {
            return levels;
        }

        public void setDefaultRecognize(RecognizeDefaultValue defaultRecognize) {
            this.defaultRecognize = defaultRecognize;
        }

        public void setLevels(ArrayList<VipLevel> levels) {
            this.levels = levels;
        }

        @Override
        public String toString() {
            return "RecognizeDefault{" +
                    "defaultRecognize=" + defaultRecognize +
                    ", levels=" + levels +
                    '}';
        }
    }

    public class RecognizeDefaultValue implements Serializable {
        public int defaultNormal;
        public int defaultBatch;
        public int defaultTranslate;
        public int recognizeTranslateAll;

        /**
         * All four arguments are ints in a fixed order (normal, batch, translate, translate-all).
         * Swapping two of them compiles without error and stores the values under the wrong names.
         */
        public RecognizeDefaultValue(int defaultNormal, int defaultBatch, int defaultTranslate, int recognizeTranslateAll) {
            this.defaultNormal = defaultNormal;
            this.defaultBatch = defaultBatch;
            this.defaultTranslate = defaultTranslate;
            this.recognizeTranslateAll = recognizeTranslateAll;
        }

        public int getDefaultBatch() {
            return defaultBatch;
        }

        public int getDefaultNormal() {
            return defaultNormal;
        }

        public int getDefaultTranslate() {
            return defaultTranslate;
        }

        public int getRecognizeTranslateAll() {
            return recognizeTranslateAll;
        }

        public void setDefaultBatch(int defaultBatch) {
            this.defaultBatch = defaultBatch;
        }

        public void setDefaultNormal(int defaultNormal) {
            this.defaultNormal = defaultNormal;
        }

        public void setDefaultTranslate(int defaultTranslate) {
            this.defaultTranslate = defaultTranslate;
        }

        public void setRecognizeTranslateAll(int recognizeTranslateAll) {
            this.recognizeTranslateAll = recognizeTranslateAll;
        }

        /**
         * Prints the four ints in declaration order, e.g. defaultNormal=5, defaultBatch=0,
         * defaultTranslate=2, recognizeTranslateAll=0.
         */
        @Override
        public String toString() {
            return "RecognizeDefaultValue{" +
                    "defaultNormal=" + defaultNormal +
                    ", defaultBatch=" + defaultBatch +
                    ", defaultTranslate=" + defaultTranslate +
                    ", recognizeTranslateAll=" + recognizeTranslateAll +
                    '}';
        }
    }
}
