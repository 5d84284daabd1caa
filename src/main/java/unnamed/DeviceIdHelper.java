package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The id this installation reports to the server as "imei": made once at random and kept in
 * SharedPreferences, so it stays the same across starts.
 */
public class DeviceIdHelper {

    private static final DeviceIdHelper instance = new DeviceIdHelper();

    private String deviceId;

    public static DeviceIdHelper getInstance() {
        return instance;
    }

    public synchronized String getDeviceId(Context context) {
        if (deviceId == null) {
            SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences("device_id", Context.MODE_PRIVATE);
            deviceId = prefs.getString("deviceId", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("deviceId", deviceId).apply();
            }
        }
        return deviceId;
    }
}
