/*
 * Every call fetches the preferences file through the application instance, so MainApplication
 * must exist before any call. Writes use apply, which updates the in-memory values at once and
 * saves to disk in the background. Reads return the given default when a key is absent.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvivo.baimiao.MainApplication;

/**
 * 不需要传入 Context 的偏好设置工具：所有值存放在同一个 SharedPreferences 文件 PREFS_NAME 中，
 * 通过 MainApplication.getInstance() 取得应用的 Context。
 * 这里只存布尔、整数和字符串开关；ClickUtils 的字符串存储是另一个文件。
 */
public class PrefsHelper {

    public static final String PREFS_NAME = "app_settings";

    private static SharedPreferences getPreferences() {
        // MODE_PRIVATE keeps the file readable only by this app.
        return MainApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        // SharedPreferences throws ClassCastException when the key holds another type. For
        // example, a key written through put with a Long fails when read here.
        return getPreferences().getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    /**
     * 按值的类型保存：Boolean、Integer、Long、Float 各用对应的类型，其它值保存为字符串，null 删除该键。
     */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // A null value removes the key, so a later get returns its default.
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other object, for example a Double 1.5, is stored as its text "1.5" and must be
            // read back with getString.
            editor.putString(key, value.toString());
        }
        // A single apply commits the one change made above.
        editor.apply();
    }
}
