/*
 * Builds an AlertDialog message box from resource ids: the Builder collects the title, message,
 * button labels and callbacks, and show() creates, configures and displays the dialog in one step.
 * A button exists only when its label was set. Each button's listener is adapted so that the
 * callback receives this MessageDialog and a DialogAction in place of the raw button int.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;

/**
 * 标题、内容和确定/取消按钮的消息对话框，用 Builder 链式创建。
 * 按钮回调收到对话框本身和按钮种类（DialogAction），由回调决定是否 dismiss。
 */
public class MessageDialog extends AlertDialog {

    /**
     * which is POSITIVE or NEGATIVE, depending on the button pressed.
     */
    public interface ButtonCallback {
        void onClick(MessageDialog dialog, DialogAction which);
    }

    protected MessageDialog(Context context) {
        super(context);
    }

    /**
     * The text setters resolve resources with getText, so styled string resources keep their
     * spans.
     */
    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private ButtonCallback onPositive;
        private ButtonCallback onNegative;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            this.title = context.getText(titleRes);
            return this;
        }

        public Builder content(int contentRes) {
            this.content = context.getText(contentRes);
            return this;
        }

        public Builder positiveText(int textRes) {
            this.positiveText = context.getText(textRes);
            return this;
        }

        public Builder negativeText(int textRes) {
            this.negativeText = context.getText(textRes);
            return this;
        }

        public Builder onPositive(ButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(ButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        /**
         * Private, so show() is the only way to get a dialog; title and message stay null when
         * they were never set.
         */
        private MessageDialog build() {
            final MessageDialog dialog = new MessageDialog(context);
            dialog.setTitle(title);
            dialog.setMessage(content);
            // Without a label the button is not added at all, even when a callback was given.
            if (positiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, positiveText, callbackFor(dialog, onPositive, DialogAction.POSITIVE));
            }
            if (negativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, negativeText, callbackFor(dialog, onNegative, DialogAction.NEGATIVE));
            }
            return dialog;
        }

        public MessageDialog show() {
            MessageDialog dialog = build();
            dialog.show();
            return dialog;
        }

        /**
         * The dialog is captured directly so callbacks get the typed MessageDialog rather than
         * DialogInterface. A null callback adds nothing to the click, and AlertDialog's own button
         * handling still dismisses the dialog after this listener returns.
         */
        private static DialogInterface.OnClickListener callbackFor(final MessageDialog dialog,
                                                                   final ButtonCallback callback,
                                                                   final DialogAction action) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (callback != null) {
                        callback.onClick(dialog, action);
                    }
                }
            };
        }
    }
}
