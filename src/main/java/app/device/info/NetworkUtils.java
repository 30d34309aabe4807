/*
 * Classifies the device's current connection and finds local IP addresses. getNetworkType and
 * getNetworkTypeCode first ask isNetworkConnected, then isMobileConnected or isWifiConnected. Each
 * of those reads ConnectivityManager capabilities and falls back to the legacy NetworkInfo API.
 * The cellular radio type then comes from PhoneInfo: buildNetworkType sorts it into generation
 * buckets, and getNetworkTypeName gives each code a display name. Separately, getInterfaceByType
 * and getLocalIp walk java.net.NetworkInterface and pick addresses by interface name and address
 * family, returning an empty value rather than null when nothing matches.
 */
package app.device.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import app.net.Logger;
import app.speedtest.model.NetworkClass;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class NetworkUtils {
    /**
     * Pairs an interface name with one address; both default to "" so getAddressByType returns ""
     * rather than null for an empty result.
     */
    private static class InterfaceAddress {
        String name;
        String address;

        InterfaceAddress() {
            this.name = "";
            this.address = "";
        }

        InterfaceAddress(String name, String address) {
            this.name = name;
            this.address = address;
        }

        @Override
        public String toString() {
            return this.name + " - " + this.address;
        }
    }

    /**
     * Mobile is tested before Wi-Fi, so any connected network that isMobileConnected rejects,
     * including Ethernet, falls through to the Wi-Fi branch. There it is reported with class 9 and
     * the SSID and BSSID from WifiManager's connection info, passed through SafeString.sanitize.
     */
    public static NetworkClass getNetworkType(Context context) {
        if (!isNetworkConnected(context)) {
            return new NetworkClass(0, "N/A", 0);
        }
        if (isMobileConnected(context)) {
            return buildNetworkType(getNetworkTypeCode(context), context);
        }
        WifiInfo wifi = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        return new NetworkClass(9, "WIFI", SafeString.sanitize(wifi.getSSID()), SafeString.sanitize(wifi.getBSSID()));
    }

    /**
     * Maps a radio type code to a generation bucket, with a first NetworkClass argument of 2, 3, 4
     * or 5, or 0 for unknown. The MCC/MNC string from PhoneInfo is parsed before the switch, so it
     * must be an integer string for every type, including those that end in N/A; a non-numeric
     * value throws NumberFormatException.
     */
    public static NetworkClass buildNetworkType(int type, Context context) {
        int mccMnc = Integer.parseInt(PhoneInfo.getInstance(context).getMccMnc());
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return new NetworkClass(0, "N/A", 0);
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return new NetworkClass(2, "2G", mccMnc);
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return new NetworkClass(3, "3G", mccMnc);
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            // 19 is the code that getNetworkTypeName calls LTE_CA, and it is grouped with LTE as
            // 4G.
            case 19:
            case 139:
                return new NetworkClass(4, "4G", mccMnc);
            case TelephonyManager.NETWORK_TYPE_NR:
                return new NetworkClass(5, "5G", mccMnc);
            // Any code not listed ends here as N/A with a zero MCC/MNC. This includes the 99 that
            // getNetworkTypeCode returns for Wi-Fi.
            default:
                return new NetworkClass(0, "N/A", 0);
        }
    }

    /**
     * Display name of the current connection, for example WIFI when isWifiConnected holds and
     * UNKNOWN when nothing is connected.
     */
    public static String getNetworkName(Context context) {
        return getNetworkTypeName(getNetworkTypeCode(context));
    }

    /**
     * Returns 0 when offline and 99 when the active network is Wi-Fi or Ethernet; otherwise it
     * returns PhoneInfo's radio type. The Wi-Fi test wins, so a device with Wi-Fi active and
     * mobile data also up reports 99.
     */
    public static int getNetworkTypeCode(Context context) {
        if (!isNetworkConnected(context)) {
            return 0;
        }
        if (isWifiConnected(context)) {
            return 99;
        }
        return PhoneInfo.getInstance(context).getNetType();
    }

    /**
     * Codes 5, 6 and 12 all read EVDO, and an unlisted code is echoed back, so an input of 42
     * gives "OTHER:42".
     */
    public static String getNetworkTypeName(int type) {
        switch (type) {
            case 0:
                return "UNKNOWN";
            case 1:
                return "GPRS";
            case 2:
                return "EDGE";
            case 3:
                return "UMTS";
            case 4:
                return "CDMA";
            case 5:
            case 6:
            case 12:
                return "EVDO";
            case 7:
                return "1xRTT";
            case 8:
                return "HSDPA";
            case 9:
                return "HSUPA";
            case 10:
                return "HSPA";
            case 11:
                return "IDEN";
            case 13:
                return "LTE";
            case 14:
                return "eHRPD";
            case 15:
                return "HSPA+";
            case 16:
                return "GSM";
            case 17:
                return "TD_SCDMA";
            case 18:
                return "IWLAN";
            case 19:
                return "LTE_CA";
            case 20:
                return "NR";
            case 99:
                return "WIFI";
            default:
                return "OTHER:" + type;
        }
    }

    /**
     * Scans every network, not only the active one. A network counts if it has INTERNET and is
     * either VALIDATED or on Wi-Fi or cellular transport. A null context or manager gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Every network is examined in turn, and the first that qualifies ends the scan;
                // an empty array goes straight to the legacy check.
                Network[] networks = cm.getAllNetworks();
                for (Network network : networks) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                    if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                            return true;
                        }
                        // Reached only for INTERNET networks that are not validated. Wi-Fi or
                        // cellular is accepted as is, while other transports such as Ethernet need
                        // validation.
                        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                            return true;
                        }
                    }
                }
                // Legacy fallback when no capabilities qualify; any exception from it is
                // swallowed, and the method then returns false.
                try {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        return true;
                    }
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Checks the active network only. Cellular transport must also be VALIDATED. The legacy
     * fallback accepts any connected TYPE_MOBILE network without validation.
     */
    public static boolean isMobileConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Only the default network is checked, so a cellular network that is up while
                // Wi-Fi is the default gives false here.
                Network n = cm.getActiveNetwork();
                if (n != null) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                    if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                        return true;
                    }
                }
                // Exceptions from the legacy API are ignored and lead to false.
                try {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return true;
                    }
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Ethernet also counts as Wi-Fi here, and no validation is required. The fallback accepts a
     * connected TYPE_WIFI network.
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // This result drives the 99 code in getNetworkTypeCode, so an Ethernet connection
                // is named WIFI there.
                Network n = cm.getActiveNetwork();
                if (n != null) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                    if (nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                        return true;
                    }
                }
                try {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
                        return true;
                    }
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    // type 0: wlan interface with IPv6, 1: IPv6-only interface, 2: dual-stack interface
    public static InterfaceAddress getInterfaceByType(int type) {
        // Each interface keeps at most one IPv4 and one IPv6 string, the last seen of each.
        // Loopback and fe80 link-local addresses are skipped, and a %scope suffix is cut, so
        // "2001:db8::1%wlan0" becomes "2001:db8::1". For all three types, the address placed in a
        // candidate is the IPv6 one.
        try {
            List<InterfaceAddress> candidates = new LinkedList<>();
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface inter = en.nextElement();
                String ip4 = "";
                String ip6 = "";
                String name = inter.getName();
                Enumeration<InetAddress> enumIpAddr = inter.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String host = inetAddress.getHostAddress();
                        int index = host.indexOf("%");
                        if (index > 0) {
                            host = host.substring(0, index);
                        }
                        if (inetAddress.getAddress().length == 4 && !host.startsWith("127")) {
                            ip4 = host;
                        } else if (inetAddress.getAddress().length == 16 && !host.startsWith("fe80")) {
                            ip6 = host;
                        }
                    }
                }
                // For type 2, an interface qualifies only when it has both an IPv4 and an IPv6
                // address.
                if (type == 2 && !ip4.equals("") && !ip6.equals("")) {
                    candidates.add(new InterfaceAddress(name, ip6));
                }
                if (type == 1 && !ip6.equals("") && ip4.equals("")) {
                    candidates.add(new InterfaceAddress(name, ip6));
                }
                if (type == 0 && name.contains("wlan") && !ip6.equals("")) {
                    candidates.add(new InterfaceAddress(name, ip6));
                }
            }
            // Only the first candidate in enumeration order is judged; if it fails its test, an
            // empty InterfaceAddress comes back even when a later candidate would pass. Type 2
            // needs exactly one candidate, so two dual-stack interfaces give an empty result, and
            // its name must not contain ims or wlan. The type 0 test always passes, because every
            // type 0 candidate already contains wlan.
            if (candidates.size() > 0) {
                InterfaceAddress first = candidates.get(0);
                if (type == 0 && first.name.contains("wlan")) {
                    return first;
                }
                if (type == 1 && !first.name.contains("wlan")) {
                    return first;
                }
                if (type == 2 && candidates.size() <= 1 && !first.name.contains("ims") && !first.name.contains("wlan")) {
                    return first;
                }
            }
        } catch (Exception e) {
            // Any exception, such as a SocketException from listing interfaces, is logged and
            // turns into the empty result.
            Logger.exception("NetworkUtils", e);
        }
        return new InterfaceAddress();
    }

    /**
     * Returns "" when no interface matches or the lookup failed.
     */
    public static String getAddressByType(int type) {
        return getInterfaceByType(type).address;
    }

    /**
     * Returns the first IPv4 address on an interface whose name contains wlan when isWifi is true,
     * or rmnet or ccmni when it is false; interface order decides between several matches. Only
     * SocketException is caught, and it gives "" just as no match does.
     */
    public static String getLocalIp(boolean isWifi) {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                String name = intf.getName();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String host = inetAddress.getHostAddress();
                        if (inetAddress.getAddress().length == 4 && ((isWifi && name.contains("wlan")) || (!isWifi && (name.contains("rmnet") || name.contains("ccmni"))))) {
                            return host;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Logger.exception("NetworkUtils", e);
        }
        return "";
    }
}
