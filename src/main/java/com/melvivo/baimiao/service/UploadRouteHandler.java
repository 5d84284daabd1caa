/*
 * Wires each upload request to two per-request callbacks that share this handler, and through it
 * the service and its single upload writer: one routes body parts to data handlers, the other
 * finishes the response.
 */
package com.melvivo.baimiao.service;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

// 处理上传内容的的路由回调的包装类
public class UploadRouteHandler implements HttpServerRequestCallback {
    public final WebService service;
    /**
     * Set by the string handler on a data:image chunk, and cleared when the request ends.
     */
    public boolean isBase64Upload;

    public UploadRouteHandler(WebService service) {
        this.service = service;
        this.isBase64Upload = false;
    }

    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        MultipartFormDataBody body = (MultipartFormDataBody) request.getBody();
        body.setMultipartCallback(new UploadBodyCallback(this, body));
        request.setEndCallback(new UploadCompleteCallback(this, response));
    }
}
