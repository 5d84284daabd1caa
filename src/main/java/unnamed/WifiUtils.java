package unnamed;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Local addresses for the Wi-Fi transfer: the address on the Wi-Fi network the phone has joined,
 * or its own address while it runs a hotspot.
 */
public class WifiUtils {

    /**
     * The phone's IPv4 address on the joined Wi-Fi network ("192.168.1.5"), or "" when it has none.
     */
    public static String getWifiIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip == 0) {
            return "";
        }
        // WifiInfo keeps the address in little-endian order.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /**
     * The phone's IPv4 address on its hotspot interface (wlan*, ap*, swlan*), or "" when there is
     * none.
     */
    public static String getHotspotIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = networkInterface.getName();
                if (!networkInterface.isUp() || !(name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan"))) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return "";
    }

    /**
     * Whether the phone's hotspot is on. WifiManager answers this through a hidden method, so it
     * is called by reflection; where that fails the answer is false.
     */
    public static boolean isWifiApEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return false;
        }
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }
}
