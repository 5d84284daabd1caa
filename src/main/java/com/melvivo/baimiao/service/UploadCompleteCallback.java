/*
 * Finishes an upload request when its body ends. It clears the route's base64 flag and resets the
 * shared upload writer, then answers 500 on failure, or ends the response and posts the save
 * directory path on the event bus.
 */
package com.melvivo.baimiao.service;

import unnamed.Logger;
import unnamed.SaveDirEvent;
import org.greenrobot.eventbus.EventBus;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

// 处理上传完成的路由回调包装类
public class UploadCompleteCallback implements CompletedCallback {
    public final UploadRouteHandler uploadRouteHandler;
    public final AsyncHttpServerResponse response;

    public UploadCompleteCallback(UploadRouteHandler routeHandler, AsyncHttpServerResponse response) {
        this.uploadRouteHandler = routeHandler;
        this.response = response;
    }

    @Override
    public void onCompleted(Exception ex) {
        Logger.log(WebService.getTag(), "onCompleted ... ...");

        // Cleanup runs before the error check, so a failed upload also leaves the writer ready for
        // the next request.
        uploadRouteHandler.isBase64Upload = false;

        uploadRouteHandler.service.uploadWriter.reset();

        if (ex != null) {
            Logger.log(WebService.getTag(), "onCompleted error: " + ex);
            response.code(500);
            response.end();
            return;
        }

        response.end();

        // 发送保存目录事件
        EventBus.getDefault().post(new SaveDirEvent(uploadRouteHandler.service.saveDir.getAbsolutePath()));
    }
}
