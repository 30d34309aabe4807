package app.device.info;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.net.StringUtils;

/**
 * Wi-Fi facts made safe to store: null-safe text and the connection info, if any.
 */
public class SafeString {

    /** The text with ';' replaced, so that it fits a ';'-separated row; "" for null. */
    public static String sanitize(String text) {
        return text == null ? "" : StringUtils.sanitize(text);
    }

    /** An SSID without the quotes Android puts around it; "" for null. */
    public static String clean(String ssid) {
        if (ssid == null) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return sanitize(ssid);
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wifi = wifiManager(context);
        return wifi != null && wifi.isWifiEnabled();
    }

    /** The current connection's info; null when there is none. */
    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifi = wifiManager(context);
        return wifi == null ? null : wifi.getConnectionInfo();
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
