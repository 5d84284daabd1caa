/*
 * Static helpers that make the status bar translucent or coloured and switch its icons between
 * dark and light. The dark-icon setters try setMiuiLightStatusBar, then setMeizuLightStatusBar,
 * and only then the standard light-status-bar flag on API 23 and later. They return 1, 2, 3 or 0
 * for whichever path applied, with 0 meaning none did. restoreStatusBarMode and setStatusBarMode
 * take that code, so a caller stores it and passes it back to undo or reapply the same path.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 设置状态栏工具类
 */

public class StatusBarUtils {

    //沉浸状态栏
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setTranslucentStatusBar(Activity activity) {
        // On API 21 and later the window draws the bar itself: the translucent flag is cleared,
        // content is laid out behind the bar, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added
        // because setStatusBarColor has no effect without it. KITKAT can only use the translucent
        // flag, and older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//LOLLIPOP 5
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//KITKAT 4.4
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        }

    }

    //设置状态栏颜色 Android 4.4版本以前手机需要设置状态栏颜色
    public static void setStatusBarColor2(Activity activity, int statusColor) {
        // On 5.0 and above, statusColor is resolved as a color resource id. On 4.4 it is resolved
        // the same way before being passed to the tint manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//LOLLIPOP 5
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(statusColor));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 设置状态栏透明
            setTranslucentStatusBar(activity);

            //设置状态栏颜色
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            // On 4.4 the bar is first made translucent, and then the tint manager draws the colour
            // behind it.
            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(activity.getResources().getColor(statusColor));// 设置颜色
        }
    }

    /**
     * 设置状态栏深色浅色切换
     */
    public static int setLightStatusBarMode(Activity activity) {
        // Below KITKAT nothing is tried and 0 is returned. A successful reflective setter returns
        // early, so the API 23 flag is not also applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (setMiuiLightStatusBar(activity.getWindow(), true)) {
                return 1;
            } else if (setMeizuLightStatusBar(activity.getWindow(), true)) {
                return 2;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // setSystemUiVisibility replaces the whole flag set, so this drops the
                    // LAYOUT_FULLSCREEN and LAYOUT_STABLE flags that setTranslucentStatusBar sets;
                    // setDarkTextStatusBar keeps them.
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    return 3;
                }
                return 0;
            }
        }
        return 0;
    }

    public static void restoreStatusBarMode(Activity activity, int flag) {
        if (flag == 1) {
            setMiuiLightStatusBar(activity.getWindow(), false);
        } else if (flag == 2) {
            setMeizuLightStatusBar(activity.getWindow(), false);
        } else if (flag == 3) {
            // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every system UI flag, not only the
            // light-status-bar one. A code of 0, or any unknown code, changes nothing.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * 设置状态栏深色浅色切换
     */
    public static int setDarkTextStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (setMiuiLightStatusBar(activity.getWindow(), true)) {
                return 1;
            } else if (setMeizuLightStatusBar(activity.getWindow(), true)) {
                return 2;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    return 3;
                }
                return 0;
            }
        }
        return 0;
    }

    public static void setStatusBarMode(Activity activity, int flag) {
        if (flag == 1) {
            setMiuiLightStatusBar(activity.getWindow(), true);
        } else if (flag == 2) {
            setMeizuLightStatusBar(activity.getWindow(), true);
        } else if (flag == 3) {
            // Code 3 here sets the light flag with LAYOUT_FULLSCREEN but without LAYOUT_STABLE.
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * 设置状态栏字体图标为深色（MIUI）
     *
     * @param window 需要设置的窗口
     * @param dark   是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    public static boolean setMiuiLightStatusBar(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                // Everything is looked up by reflection: the flag value comes from a static field
                // of MiuiWindowManager$LayoutParams, so getInt ignores its argument, and
                // setExtraFlags comes from the window's class. Any missing class, field or method
                // lands in the empty catch and gives false, as does a null window.
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (dark) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//状态栏透明且黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }


    /**
     * 设置状态栏图标为深色（魅族）
     *
     * @param window 需要设置的窗口
     * @param dark   是否把状态栏字体及图标颜色设置为深色
     * @return boolean 成功执行返回true
     */
    public static boolean setMeizuLightStatusBar(Window window, boolean dark) {
        boolean result = false;
        if (window != null) {
            try {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                // The bit comes from a static field, hence getInt(null), and is set or cleared in
                // this instance's meizuFlags. For a value of 4 and a bit of 1, dark gives 5 and
                // light gives 4 again.
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (dark) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                // setAttributes is what makes the window apply the changed flags.
                window.setAttributes(lp);
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }
}
