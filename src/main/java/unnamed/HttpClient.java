package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's one OkHttp client. get() and post() build asynchronous requests whose results reach an
 * HttpCallback on the main thread; ApiRequest uses the same client for the API calls.
 */
public class HttpClient {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient okHttpClient = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public GetRequest get() {
        return new GetRequest(this);
    }

    public PostRequest post() {
        return new PostRequest(this);
    }

    void enqueue(Request request, final Object tag, final HttpCallback callback) {
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(-1, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final int code = response.code();
                final String body;
                try {
                    body = response.body() == null ? "" : response.body().string();
                } catch (IOException e) {
                    response.close();
                    onFailure(call, e);
                    return;
                }
                response.close();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.isSuccessful()) {
                            callback.onSuccess(tag, code, body, response.headers());
                        } else {
                            callback.onFailure(code, response.message());
                        }
                    }
                });
            }
        });
    }

    public static class GetRequest {
        private final HttpClient client;
        private String url;
        private Object tag;

        GetRequest(HttpClient client) {
            this.client = client;
        }

        public GetRequest url(String url) {
            this.url = url;
            return this;
        }

        public GetRequest tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public void enqueue(HttpCallback callback) {
            client.enqueue(new Request.Builder().url(url).get().build(), tag, callback);
        }
    }

    /**
     * POSTs the body as JSON with the headers added to the builder; the tag comes back in
     * HttpCallback.onSuccess.
     */
    public static class PostRequest extends RequestBuilder2<PostRequest> {
        private Object tag;

        PostRequest(HttpClient client) {
            super(client);
        }

        public PostRequest tag(Object tag) {
            this.tag = tag;
            return this;
        }

        @Override
        public void execute(HttpCallback callback) {
            Request.Builder builder = new Request.Builder().url(url)
                    .post(RequestBody.create(JSON, body == null ? "" : body.toString()));
            applyHeaders(builder, headers);
            client.enqueue(builder.build(), tag, callback);
        }
    }
}
