package com.melvivo.baimiao.service;

import unnamed.Logger;
import unnamed.SaveDirEvent;
import unnamed.qb1;
import unnamed.zv0;
import unnamed.zy0;

// 处理上传完成的路由回调包装类
public class UploadCompleteCallback implements zv0 {
    public final UploadRouteHandler uploadRouteHandler;
    public final zy0 response;

    public UploadCompleteCallback(UploadRouteHandler routeHandler, zy0 response) {
        this.uploadRouteHandler = routeHandler;
        this.response = response;
    }

    @Override
    public void a(Exception ex) {
        Logger.log(WebService.getTag(), "onCompleted ... ...");

        uploadRouteHandler.isBase64Upload = false;

        uploadRouteHandler.service.uploadWriter.reset();

        response.f();

        // 发送保存目录事件
        qb1.f().c(new SaveDirEvent(uploadRouteHandler.service.saveDir.getAbsolutePath()));
    }
}
