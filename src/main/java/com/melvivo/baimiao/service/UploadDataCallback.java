package com.melvivo.baimiao.service;

import unnamed.cw0;
import unnamed.ev0;
import unnamed.gv0;
import unnamed.Logger;

// 处理上传内容的的二进制数据回调的包装类
public class UploadDataCallback implements cw0 {
    public final UploadBodyCallback uploadBodyCallback;

    public UploadDataCallback(UploadBodyCallback callback) {
        this.uploadBodyCallback = callback;
    }

    @Override
    public void a(gv0 emitter, ev0 dataEmitter) {
        byte[] bytes = dataEmitter.d();
        Logger.log(WebService.getTag(), "file onDataAvailable bytes : " + bytes.length);
        uploadBodyCallback.uploadRouteHandler.service.uploadWriter.writeChunk(bytes);
        dataEmitter.q();
    }
}
