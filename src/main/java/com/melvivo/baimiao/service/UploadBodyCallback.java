package com.melvivo.baimiao.service;

import unnamed.ay0;
import unnamed.by0;

// 处理上传内容的的数据回调的包装类
public class UploadBodyCallback implements ay0.g {
    public final UploadRouteHandler uploadRouteHandler;
    public final ay0 body;

    public UploadBodyCallback(UploadRouteHandler routeHandler, ay0 body) {
        this.uploadRouteHandler = routeHandler;
        this.body = body;
    }

    @Override
    public void a(by0 part) {
        if (part.e()) {
            body.a(new UploadDataCallback(this));
        } else {
            if (body.v() == null) {
                body.a(new UploadStringCallback(this));
            }
        }
    }
}
