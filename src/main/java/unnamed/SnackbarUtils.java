/*
 * Thin wrappers that build and show a Snackbar on the given view: short for plain text or a string
 * resource, and long for text with one action button.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

/**
 * 在给定视图所在的界面底部显示 Snackbar。
 */
public class SnackbarUtils {

    public static void showText(View view, String text) {
        Snackbar.make(view, text, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Snackbar resolves resId itself.
     */
    public static void showRes(View view, int resId) {
        Snackbar.make(view, resId, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * 带一个操作按钮，显示时间较长，方便点按。
     */
    public static void showWithAction(View view, String text, String actionText, View.OnClickListener listener) {
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).setAction(actionText, listener).show();
    }
}
