/*
 * Picks, for each multipart part, which data callback receives its bytes: file parts stream raw
 * bytes to the upload writer, while text parts go to the string handler.
 */
package com.melvivo.baimiao.service;

import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.Part;

// 处理上传内容的的数据回调的包装类
public class UploadBodyCallback implements MultipartFormDataBody.MultipartCallback {
    public final UploadRouteHandler uploadRouteHandler;
    public final MultipartFormDataBody body;

    public UploadBodyCallback(UploadRouteHandler routeHandler, MultipartFormDataBody body) {
        this.uploadRouteHandler = routeHandler;
        this.body = body;
    }

    @Override
    public void onPart(Part part) {
        // Every file part gets its own new UploadDataCallback, replacing any callback set for an
        // earlier part.
        if (part.isFile()) {
            body.setDataCallback(new UploadDataCallback(this));
        } else {
            if (body.getDataCallback() == null) {
                body.setDataCallback(new UploadStringCallback(this));
            }
        }
    }
}
