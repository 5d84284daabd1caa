package com.melvivo.baimiao.service;

import unnamed.ay0;
import unnamed.dz0;
import unnamed.xy0;
import unnamed.zy0;

// 处理上传内容的的路由回调的包装类
public class UploadRouteHandler implements dz0 {
    public final WebService service;
    public boolean isBase64Upload;

    public UploadRouteHandler(WebService service) {
        this.service = service;
        this.isBase64Upload = false;
    }

    @Override
    public void a(xy0 request, zy0 response) {
        ay0 body = (ay0) request.getBody();
        body.a(new UploadBodyCallback(this, body));
        request.b(new UploadCompleteCallback(this, response));
    }
}
