/*
 * Copies each incoming chunk of a file part out of the buffer list and hands it to the service's
 * shared upload writer.
 */
package com.melvivo.baimiao.service;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import unnamed.Logger;

// 处理上传内容的的二进制数据回调的包装类
public class UploadDataCallback implements DataCallback {
    public final UploadBodyCallback uploadBodyCallback;

    public UploadDataCallback(UploadBodyCallback callback) {
        this.uploadBodyCallback = callback;
    }

    @Override
    public void onDataAvailable(DataEmitter emitter, ByteBufferList dataEmitter) {
        byte[] bytes = dataEmitter.getAllByteArray();
        Logger.log(WebService.getTag(), "file onDataAvailable bytes : " + bytes.length);
        uploadBodyCallback.uploadRouteHandler.service.uploadWriter.writeChunk(bytes);
        // The buffers are recycled only after their bytes have been taken out and passed to the
        // writer.
        dataEmitter.recycle();
    }
}
