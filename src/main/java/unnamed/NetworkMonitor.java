/*
 * Tracks connectivity for each registered context with a ConnectivityManager callback and posts
 * NetworkStateEvent on the default EventBus. register first drops any earlier callback for the
 * same context, then registers a new one and posts the current state. The callback posts CONNECTED
 * whenever a network appears, and DISCONNECTED only when the last network it saw is lost.
 * unregister removes the stored callback and unregisters it.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;

import org.greenrobot.eventbus.EventBus;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Posts a NetworkStateEvent when the network comes or goes, while a screen is registered (from
 * onResume to onPause). On registering, the current state is posted at once, as Android does for
 * a network that is already up.
 */
public class NetworkMonitor {

    /**
     * Keys are held weakly, so the map does not keep a collected context alive.
     */
    private static final Map<Context, ConnectivityManager.NetworkCallback> callbacks = new WeakHashMap<>();

    public static void register(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service nothing is registered and no state is posted.
        if (cm == null) {
            return;
        }
        // Removes a callback left from an earlier register of this context, so one screen never
        // has two callbacks posting.
        unregister(context);
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            // The networks this callback has seen come up. For example, with Wi-Fi and mobile both
            // up, losing Wi-Fi leaves one entry and posts nothing.
            private final Set<Network> networks = new HashSet<>();

            @Override
            public void onAvailable(Network network) {
                networks.add(network);
                // Posted for each network that becomes available, so CONNECTED can repeat while
                // already connected.
                EventBus.getDefault().post(new NetworkStateEvent(NetworkInfo.State.CONNECTED));
            }

            @Override
            public void onLost(Network network) {
                networks.remove(network);
                if (networks.isEmpty()) {
                    EventBus.getDefault().post(new NetworkStateEvent(NetworkInfo.State.DISCONNECTED));
                }
            }
        };
        // An empty request matches any network.
        cm.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
        callbacks.put(context, callback);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, info is null and the state counts as disconnected.
        EventBus.getDefault().post(new NetworkStateEvent(info != null && info.isConnected()
                ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    public static void unregister(Context context) {
        // Calling unregister without an earlier register finds no callback and does nothing.
        ConnectivityManager.NetworkCallback callback = callbacks.remove(context);
        if (callback != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(callback);
        }
    }
}
