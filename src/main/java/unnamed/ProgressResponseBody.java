/*
 * Wraps an OkHttp ResponseBody and delegates content type and length to it. Its source is routed
 * through a ForwardingSource that keeps a running count of bytes read.
 */
package unnamed;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    public BufferedSource bufferedSource;

    public ResponseBody body;
    public ProgressListener listener;

    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        // Built lazily and cached, so repeated calls return the same buffered source and a single
        // count.
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(source(body.source()));
        }
        return bufferedSource;
    }

    private Source source(Source source) {
        return new ForwardingSource(source) {
            public long bytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // The local result shadows the field. A return of -1 marks end of stream and adds
                // nothing, so reading 512 bytes and then hitting the end leaves the count at 512.
                this.bytesRead += (bytesRead != -1 ? bytesRead : 0);
                return bytesRead;
            }
        };
    }

}
