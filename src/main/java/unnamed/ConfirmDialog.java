/*
 * Wraps AlertDialog so that button clicks can be kept from closing it. Each button setter stores
 * its listener and also registers it with AlertDialog. When auto-dismiss is off, show() replaces
 * the buttons' click handlers with ones that only call the stored listeners.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

/**
 * 带标题、自定义内容视图和确定/取消按钮的对话框。
 * 默认点按钮后对话框关闭（同 AlertDialog）；setAutoDismiss(false) 后按钮只调用监听器，
 * 由监听器决定何时 dismiss，便于输入不合法时保持对话框打开。
 */
public class ConfirmDialog extends AlertDialog {

    /**
     * This is read only in show(), so a change made while the dialog is showing takes effect at
     * the next show().
     */
    private boolean autoDismiss = true;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    public ConfirmDialog(Context context) {
        super(context);
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        setPositiveButton(getContext().getString(textId), listener);
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        // The listener is kept here because show() may replace the button's handler and must then
        // call the listener itself.
        positiveListener = listener;
        setButton(BUTTON_POSITIVE, text, listener);
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        setNegativeButton(getContext().getString(textId), listener);
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        negativeListener = listener;
        setButton(BUTTON_NEGATIVE, text, listener);
    }

    @Override
    public void show() {
        // The buttons are created while the dialog is shown, so getButton() would not return them
        // before this call.
        super.show();
        if (!autoDismiss) {
            keepOpenOnClick(BUTTON_POSITIVE, positiveListener);
            keepOpenOnClick(BUTTON_NEGATIVE, negativeListener);
        }
    }

    private void keepOpenOnClick(final int which, final DialogInterface.OnClickListener listener) {
        Button button = getButton(which);
        if (button == null) {
            return;
        }
        // This replaces AlertDialog's own click handling, which is what dismisses the dialog, so a
        // click now reaches only the listener.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The dialog and the button constant are passed just as AlertDialog passes
                    // them, so one listener works with auto-dismiss on or off.
                    listener.onClick(ConfirmDialog.this, which);
                }
            }
        });
    }
}
