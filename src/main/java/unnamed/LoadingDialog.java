package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.melvivo.baimiao.R;

/**
 * The "loading" spinner shown while a request runs. It cannot be cancelled by the user; the
 * screen dismisses it when the reply (or the failure message) arrives.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_loading_dialog);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
