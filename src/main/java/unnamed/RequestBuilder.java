package unnamed;

import android.content.Context;

/**
 * Builds the JSON body of an API request from the caller's fields, written without braces. Every
 * request names the device it comes from, so "imei" (DeviceIdHelper's id) is added when the
 * fields lack it: "\"userId\":\"42\"" gives {"imei":"&lt;id&gt;","userId":"42"}, "" gives
 * {"imei":"&lt;id&gt;"}.
 */
public class RequestBuilder {

    public static String build(Context context, String fields) {
        String body = fields == null ? "" : fields.trim();
        if (!body.contains("\"imei\":")) {
            String imei = "\"imei\":\"" + DeviceIdHelper.getInstance().getDeviceId(context) + "\"";
            body = body.isEmpty() ? imei : imei + "," + body;
        }
        return "{" + body + "}";
    }
}
