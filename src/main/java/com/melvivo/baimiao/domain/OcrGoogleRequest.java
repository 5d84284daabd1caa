/*
 * Builds the body of an image-recognition request as nested objects whose field names match the
 * JSON in the class comment. requests holds items, each item has one image with a content string
 * and a list of features, and each feature has a type string. The item, image and feature types
 * are inner, non-static classes, so they are created through an existing OcrGoogleRequest, for
 * example req.new OcrGoogleRequestItemImage(content). None of these types implements Serializable.
 */
package com.melvivo.baimiao.domain;

import java.util.ArrayList;

/**
 * 描述：谷歌OCR需要的请求实体.
 * <p>
 * {
 * "requests": [
 * {
 * "image": {                                             // 需识别的图像
 * "content": "{IMAGE CONTENT}"                       // 图像的内容
 * },
 * "features": [
 * {
 * "type": "{FEATURE TYPE}"
 * }
 * ]
 * }
 * ]
 * }
 */
public class OcrGoogleRequest {
    /**
     * Starts empty for the no-argument constructor; the list constructor and setter replace it
     * with the passed reference, so later changes to that list show up here.
     */
    public ArrayList<OcrGoogleRequestItem> requests = new ArrayList<>();

    public OcrGoogleRequest() {
    }

    public ArrayList<OcrGoogleRequestItem> getRequests() {
        return requests;
    }

    public void setRequests(ArrayList<OcrGoogleRequestItem> requests) {
        this.requests = requests;
    }

    @Override
    public String toString() {
        return "OcrGoogleRequest{" +
                "requests=" + requests +
                '}';
    }

    public OcrGoogleRequest(ArrayList<OcrGoogleRequestItem> requests) {
        this.requests = requests;
    }

    public class OcrGoogleRequestItem {
        public OcrGoogleRequestItemImage image;
        /**
         * Initialized empty, but the only constructor overwrites it with the passed list, so
         * passing null leaves features null.
         */
        public ArrayList<OcrGoogleRequestItemFeature> features = new ArrayList<>();

        public OcrGoogleRequestItem(OcrGoogleRequestItemImage image, ArrayList<OcrGoogleRequestItemFeature> features) {
            this.image = image;
            this.features = features;
        }

        public ArrayList<OcrGoogleRequestItemFeature> getFeatures() {
            return features;
        }

        public OcrGoogleRequestItemImage getImage() {
            return image;
        }

        public void setFeatures(ArrayList<OcrGoogleRequestItemFeature> features) {
            this.features = features;
        }

        public void setImage(OcrGoogleRequestItemImage image) {
            this.image = image;
        }

        @Override
        public String toString() {
            return "OcrGoogleRequestItem{" +
                    "image=" + image +
                    ", features=" + features +
                    '}';
        }
    }

    public class OcrGoogleRequestItemImage {

        /**
         * Holds the image as a string that this class neither encodes nor checks, so the caller
         * must supply it already in the form the request expects.
         */
        public String content;

        public OcrGoogleRequestItemImage(String content) {
            this.content = content;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @Override
        public String toString() {
            return "OcrGoogleRequestItemImage{" +
                    "content='" + content + '\'' +
                    '}';
        }
    }

    public class OcrGoogleRequestItemFeature {

        /**
         * Any string is accepted; the class keeps no list of allowed feature types.
         */
        public String type;

        public OcrGoogleRequestItemFeature(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "OcrGoogleRequestItemFeature{" +
                    "type='" + type + '\'' +
                    '}';
        }
    }
}
