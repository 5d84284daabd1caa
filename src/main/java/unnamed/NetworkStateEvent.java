package unnamed;

import android.net.NetworkInfo;

/**
 * Carries the new state of the network connection.
 */
public class NetworkStateEvent {

    public NetworkInfo.State state;

    public NetworkStateEvent(NetworkInfo.State state) {
        this.state = state;
    }

    public NetworkInfo.State getState() {
        return state;
    }
}
