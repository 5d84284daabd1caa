/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package com.huawei.hms.mlkit.ocr.impl.exceptions;

/**
 * TrackingException
 */
public class TrackingException extends Exception {
    public static final long serialVersionUID = 1;

    public TrackingException(String msg) {
        super(msg);
    }
}
