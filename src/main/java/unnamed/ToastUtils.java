/*
 * Shows short toasts with the application's Context from any thread; both overloads wrap the toast
 * in a Runnable and runOnMain chooses where it runs.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.melvivo.baimiao.MainApplication;

/**
 * 全局短时提示，用应用的 Context 显示；从其它线程调用时转到主线程显示。
 */
public class ToastUtils {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void show(final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void show(final int resId) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainApplication.getInstance(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void runOnMain(Runnable runnable) {
        // On the main thread the toast shows at once; from any other thread it is posted to the
        // main looper and shows once that thread gets to it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN_HANDLER.post(runnable);
        }
    }
}
