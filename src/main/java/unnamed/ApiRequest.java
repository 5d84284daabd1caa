package unnamed;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.melvivo.baimiao.MainApplication;
import com.melvivo.baimiao.R;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One call to the app's server: POSTs the JSON body to base_url + method, signed like every API
 * request (a "time-stamp" header and a "data-signature" header holding the upper-case hash of the
 * key and the body). The reply text comes back to the handler as Message.what == the given code,
 * with "method" and "data" in its Bundle. When no reply arrives, the handler gets
 * MSG_REQUEST_FAILED, which screens treat as "dismiss loading".
 */
public class ApiRequest extends AsyncTask<Void, Void, String> {

    public static final int MSG_REQUEST_FAILED = 0x10001;

    private final Handler handler;
    private final String method;
    private final String body;
    private final int what;

    public ApiRequest(Handler handler, String method, String body, int what) {
        this.handler = handler;
        this.method = method;
        this.body = body == null ? "" : body;
        this.what = what;
    }

    @Override
    protected String doInBackground(Void... voids) {
        MainApplication app = MainApplication.getInstance();
        String key = AppUtils.getVersionName(app, "com.melvivo.baimiao");
        Request request = new Request.Builder()
                .url(app.getString(R.string.base_url) + method)
                .header("time-stamp", System.currentTimeMillis() + "")
                .header("data-signature", HashUtils.hash(key + body).toUpperCase())
                .post(RequestBody.create(HttpClient.JSON, body))
                .build();
        try (Response response = app.getHttpClient().getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Logger.info("ApiRequest", method + " failed: " + response.code());
                return null;
            }
            return response.body().string();
        } catch (Exception e) {
            Logger.info("ApiRequest", method + " failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String data) {
        if (data == null) {
            handler.sendEmptyMessage(MSG_REQUEST_FAILED);
            return;
        }
        Message msg = handler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString("method", method);
        bundle.putString("data", data);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
}
