/*
 * Adds two typed setters over GeneralBasicParams, each passing one fixed key and the caller's
 * value to putParam.
 */
package com.melvivo.baimiao.domain;

/**
 * 描述：请求参数.
 */
public class GeneralParams extends GeneralBasicParams {
    /**
     * 请求的big粒度
     */
    public static final String GRANULARITY_BIG = "big";

    /**
     * 请求的small粒度
     */
    public static final String GRANULARITY_SMALL = "small";

    /**
     * 设置结果中是否包含四边形顶点位置（vertexes_location）；
     */
    public void setVertexesLocation(boolean vertexesLocation) {
        putParam("vertexes_location", vertexesLocation);
    }

    /**
     * 设置识别粒度（recognize_granularity），取值为 GRANULARITY_BIG 或 GRANULARITY_SMALL；
     */
    public void setRecognizeGranularity(String granularity) {
        // No check against the two constants happens here, so any string, null included, reaches
        // putParam.
        putParam("recognize_granularity", granularity);
    }
}
