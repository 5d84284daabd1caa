/*
 * Handles text chunks of an upload. URL-decoded text containing data:image switches the request
 * into base64 mode, after which chunks are buffered by the upload writer; otherwise the text is
 * taken as a file name, its extension is read, and a new output file is opened.
 */
package com.melvivo.baimiao.service;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.DataCallback;
import unnamed.Logger;
import unnamed.AppUtils;

// 处理上传内容的的字符串数据回调的包装类
public class UploadStringCallback implements DataCallback {
    public final UploadBodyCallback uploadBodyCallback;


    public UploadStringCallback(UploadBodyCallback callback) {
        this.uploadBodyCallback = callback;
    }

    @Override
    public void onDataAvailable(DataEmitter emitter, ByteBufferList dataEmitter) {
        try {
            byte[] bytes = dataEmitter.getAllByteArray();

            String fileName = URLDecoder.decode(new String(bytes), "UTF-8");
            if (fileName.contains("data:image")) {
                // The flag stays set until the request ends, so every later chunk handled here
                // goes to the base64 buffer, including the closing endFile text that has no
                // marker.
                uploadBodyCallback.uploadRouteHandler.isBase64Upload = true;
            }
            Logger.log(WebService.getTag(), "isCurrentUploadBase64 : " + uploadBodyCallback.uploadRouteHandler.isBase64Upload);

            if (uploadBodyCallback.uploadRouteHandler.isBase64Upload) {
                uploadBodyCallback.uploadRouteHandler.service.uploadWriter.appendBase64Chunk(
                        new String(bytes)
                );
            } else {
                String fileType = AppUtils.getFileExtension(fileName);
                uploadBodyCallback.uploadRouteHandler.service.uploadWriter.openFile(fileName, fileType);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        dataEmitter.recycle();
    }
}
