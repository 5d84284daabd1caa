/*
 * Holds a handwriting recognition reply as a tree: the outer object holds one ResponseInfo, which
 * carries a list of TextDetectionInfo entries, a request id and an ErrorCode. Each detection holds
 * its text, a float confidence, an AdvancedInfo string and a polygon given as a list of
 * PolygonInfo X/Y points. All four nested types are inner (non-static) classes, so they are
 * created through an existing OcrTencentHandWriteInfo. Printing the root calls each nested
 * toString in turn, so one call dumps every detection and point.
 */
package com.melvivo.baimiao.domain;

import java.util.ArrayList;

/**
 * 腾讯云手写体整页识别
 */
public class OcrTencentHandWriteInfo {
    public ResponseInfo Response;

    public OcrTencentHandWriteInfo(ResponseInfo response) {
        Response = response;
    }

    public ResponseInfo getResponse() {
        return Response;
    }

    public void setResponse(ResponseInfo response) {
        Response = response;
    }

    public class ResponseInfo {
        /**
         * The constructor overwrites this empty list, so a null argument leaves TextDetections
         * null. The constructor and the setter keep the given list itself rather than a copy.
         */
        public ArrayList<TextDetectionInfo> TextDetections = new ArrayList<>();
        public String RequestId;
        public ErrorCode Error;

        public ResponseInfo(ArrayList<TextDetectionInfo> textDetections, String requestId, ErrorCode error) {
            TextDetections = textDetections;
            RequestId = requestId;
            Error = error;
        }

        public ErrorCode getError() {
            return Error;
        }

        public String getRequestId() {
            return RequestId;
        }

        public ArrayList<TextDetectionInfo> getTextDetections() {
            return TextDetections;
        }

        public void setError(ErrorCode error) {
            Error = error;
        }

        public void setRequestId(String requestId) {
            RequestId = requestId;
        }

        public void setTextDetections(ArrayList<TextDetectionInfo> textDetections) {
            TextDetections = textDetections;
        }

        /**
         * Error is wrapped in single quotes around its own printout, so a message x prints as
         * Error='ErrorCode{Message='x'}', and a null Error prints as Error='null'.
         */
        @Override
        public String toString() {
            return "ResponseInfo{" +
                    "TextDetections=" + TextDetections +
                    ", RequestId='" + RequestId + '\'' +
                    ", Error='" + Error + '\'' +
                    '}';
        }
    }

    public class TextDetectionInfo {
        public String DetectedText;

        public float Confidence;

        /**
         * Each PolygonInfo is one vertex with int X and Y. As an ArrayList, the polygon keeps its
         * points in the order they were added.
         */
        public ArrayList<PolygonInfo> Polygon = new ArrayList<>();

        public String AdvancedInfo;

        public TextDetectionInfo(String detectedText, float confidence, ArrayList<PolygonInfo> polygon, String advancedInfo) {
            DetectedText = detectedText;
            Confidence = confidence;
            Polygon = polygon;
            AdvancedInfo = advancedInfo;
        }

        public String getAdvancedInfo() {
            return AdvancedInfo;
        }

        public float getConfidence() {
            return Confidence;
        }

        public String getDetectedText() {
            return DetectedText;
        }

        public ArrayList<PolygonInfo> getPolygon() {
            return Polygon;
        }

        public void setAdvancedInfo(String advancedInfo) {
            AdvancedInfo = advancedInfo;
        }

        public void setConfidence(float confidence) {
            Confidence = confidence;
        }

        public void setDetectedText(String detectedText) {
            DetectedText = detectedText;
        }

        public void setPolygon(ArrayList<PolygonInfo> polygon) {
            Polygon = polygon;
        }

        @Override
        public String toString() {
            return "TextDetectionInfo{" +
                    "DetectedText='" + DetectedText + '\'' +
                    ", Confidence=" + Confidence +
                    ", Polygon=" + Polygon +
                    ", AdvancedInfo='" + AdvancedInfo + '\'' +
                    '}';
        }
    }

    public class PolygonInfo {
        public int X;

        public int Y;

        /**
         * The coordinates are ints, so a fractional coordinate cannot be stored here unless the
         * caller converts it first.
         */
        public PolygonInfo(int x, int y) {
            X = x;
            Y = y;
        }

        public int getX() {
            return X;
        }

        public int getY() {
            return Y;
        }

        public void setX(int x) {
            X = x;
        }

        public void setY(int y) {
            Y = y;
        }

        @Override
        public String toString() {
            return "PolygonInfo{" +
                    "X=" + X +
                    ", Y=" + Y +
                    '}';
        }
    }

    /**
     * Holds only a message string, which toString quotes, e.g. Message='timeout'.
     */
    public class ErrorCode {
        public String Message;

        public ErrorCode(String message) {
            Message = message;
        }

        public String getMessage() {
            return Message;
        }

        public void setMessage(String message) {
            Message = message;
        }

        @Override
        public String toString() {
            return "ErrorCode{" +
                    "Message='" + Message + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "OcrTencentHandWriteInfo{" +
                "Response=" + Response +
                '}';
    }
}
