package unnamed;

/**
 * Carries whether Wi-Fi is connected now.
 */
public class WifiConnectionEvent {

    public boolean connected;

    public WifiConnectionEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }
}
