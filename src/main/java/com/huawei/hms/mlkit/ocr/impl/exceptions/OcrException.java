package com.huawei.hms.mlkit.ocr.impl.exceptions;

/**
 * OcrException
 */
public class OcrException extends Exception {
    /**
     * A fixed version id keeps serialized forms compatible across builds.
     */
    public static final long serialVersionUID = 1;

    /**
     * OcrException constructor
     *
     * @param msg the detail message
     */
    public OcrException(String msg) {
        super(msg);
    }
}
