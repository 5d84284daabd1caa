/*
 * Process-wide singleton that wraps a code and a string in a PostMessageEvent and posts it on the
 * default EventBus.
 */
package unnamed;

import android.annotation.SuppressLint;
import org.greenrobot.eventbus.EventBus;

public class EventPoster {
    @SuppressLint("StaticFieldLeak")
    public static volatile EventPoster INSTANCE = null;

    /**
     * Double-checked locking on the volatile field creates a single instance even when first calls
     * run concurrently.
     */
    public static EventPoster getInstance() {
        if (INSTANCE == null) {
            synchronized (EventPoster.class) {
                if (INSTANCE == null) {
                    INSTANCE = new EventPoster();
                }
            }
        }
        return INSTANCE;
    }

    public void postMessage(int code, String obj) {
        EventBus.getDefault().post(new PostMessageEvent(code, obj));
    }
}
