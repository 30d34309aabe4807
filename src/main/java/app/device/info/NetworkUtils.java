package app.device.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.net.Logger;
import app.speedtest.model.NetworkClass;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

/**
 * Static helpers that classify the current connection and pick local interface addresses. Every
 * call queries the system services again; nothing is cached.
 */
public class NetworkUtils {
    /**
     * Name and address pair for one interface. The no-argument form, with both fields empty, is
     * the "no match" result of getInterfaceByType.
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
     * Cellular is tested before Wi-Fi, so any connected network that is not classified as mobile
     * falls through to the Wi-Fi branch.
     */
    public static NetworkClass getNetworkType(Context context) {
        if (!isNetworkConnected(context)) {
            return new NetworkClass(0, "N/A", 0);
        }
        if (isMobileConnected(context)) {
            return buildNetworkType(getNetworkTypeCode(context), context);
        }
        WifiInfo wifi = ((WifiManager) context.getSystemService("wifi")).getConnectionInfo();
        return new NetworkClass(9, "WIFI", SafeString.sanitize(wifi.getSSID()), SafeString.sanitize(wifi.getBSSID()));
    }

    /**
     * Precondition: getMccMnc must return a decimal integer string. It is parsed before the
     * switch, so otherwise NumberFormatException is thrown for every type, including 0.
     */
    public static NetworkClass buildNetworkType(int type, Context context) {
        int mnc = Integer.parseInt(PhoneInfo.getInstance(context).getMccMnc());
        switch (type) {
            case 0:
                return new NetworkClass(0, "N/A", 0);
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
            case 16:
                return new NetworkClass(2, "2G", mnc);
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
            case 17:
                return new NetworkClass(3, "3G", mnc);
            case 13:
            case 18:
            case 19:
            case 139:
                return new NetworkClass(4, "4G", mnc);
            case 20:
                return new NetworkClass(5, "5G", mnc);
            default:
                return new NetworkClass(0, "N/A", 0);
        }
    }

    public static String getNetworkName(Context context) {
        return getNetworkTypeName(getNetworkTypeCode(context));
    }

    /**
     * Returns 0 when offline, 99 for Wi-Fi (which includes Ethernet, see isWifiConnected), and
     * otherwise the phone's radio type. Here Wi-Fi is tested before mobile, the reverse of
     * getNetworkType.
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
     * Any value not listed comes back as "OTHER:<n>", e.g. 139 gives "OTHER:139".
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
     * Scans every network, not only the active one. A network counts if it has INTERNET (12) and
     * is either VALIDATED (16) or on Wi-Fi (1) or cellular (0) transport. A null context or
     * manager gives false.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
            if (cm != null) {
                Network[] networks = cm.getAllNetworks();
                for (Network network : networks) {
                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                    if (capabilities != null && capabilities.hasCapability(12)) {
                        if (capabilities.hasCapability(16)) {
                            return true;
                        }
                        if (capabilities.hasTransport(1) || capabilities.hasTransport(0)) {
                            return true;
                        }
                    }
                }
                // Legacy fallback, reached only when no network matched above. Exceptions from the
                // deprecated call are swallowed and count as not connected.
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
     * Checks the active network only. Cellular transport (0) must also be VALIDATED (16). The
     * legacy fallback accepts any connected TYPE_MOBILE (0) network without validation.
     */
    public static boolean isMobileConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
            if (cm != null) {
                Network n = cm.getActiveNetwork();
                if (n != null) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                    if (nc != null && nc.hasTransport(0) && nc.hasCapability(16)) {
                        return true;
                    }
                }
                try {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info != null && info.isConnected() && info.getType() == 0) {
                        return true;
                    }
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Ethernet (transport 3) also counts as Wi-Fi here, and no validation is required. The
     * fallback accepts a connected TYPE_WIFI (1) network.
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
            if (cm != null) {
                Network n = cm.getActiveNetwork();
                if (n != null) {
                    NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                    if (nc != null && (nc.hasTransport(1) || nc.hasTransport(3))) {
                        return true;
                    }
                }
                try {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (info != null && info.isConnected() && info.getType() == 1) {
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
        try {
            List<InterfaceAddress> arrayList = new LinkedList<>();
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface inter = en.nextElement();
                // Each family keeps only the last qualifying address seen on this interface.
                String ip4 = "";
                String ip6 = "";
                String name = inter.getName();
                Enumeration<InetAddress> enumIpAddr = inter.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String host = inetAddress.getHostAddress();
                        // Drops an IPv6 zone suffix, e.g. "2001:db8::1%wlan0" becomes
                        // "2001:db8::1". Because the test is index > 0, a "%" at position 0 is
                        // left in place.
                        int index = host.indexOf("%");
                        if (index > 0) {
                            host = host.substring(0, index);
                        }
                        // Byte length separates the families: 4 bytes for IPv4, 16 for IPv6. Text
                        // starting with "127" or "fe80" is skipped.
                        if (inetAddress.getAddress().length == 4 && !host.startsWith("127")) {
                            ip4 = host;
                        } else if (inetAddress.getAddress().length == 16 && !host.startsWith("fe80")) {
                            ip6 = host;
                        }
                    }
                }
                if (type == 2 && !ip4.equals("") && !ip6.equals("")) {
                    arrayList.add(new InterfaceAddress(name, ip6));
                }
                if (type == 1 && !ip6.equals("") && ip4.equals("")) {
                    arrayList.add(new InterfaceAddress(name, ip6));
                }
                if (type == 0 && name.contains("wlan") && !ip6.equals("")) {
                    arrayList.add(new InterfaceAddress(name, ip6));
                }
            }
            // Only the first candidate is examined. For type 1 a leading wlan entry rejects the
            // whole list. Type 2 succeeds only with exactly one candidate whose name contains
            // neither "ims" nor "wlan".
            if (arrayList.size() > 0) {
                InterfaceAddress inter2 = arrayList.get(0);
                if (type == 0 && inter2.name.contains("wlan")) {
                    return inter2;
                }
                if (type == 1 && !inter2.name.contains("wlan")) {
                    return inter2;
                }
                if (type == 2 && arrayList.size() <= 1 && !inter2.name.contains("ims") && !inter2.name.contains("wlan")) {
                    return inter2;
                }
            }
        } catch (Exception e) {
            // Any failure during enumeration is logged and yields the empty result below.
            Logger.exception("NetworkUtils", e);
        }
        // Never null. Callers get an empty name and address when nothing qualifies.
        return new InterfaceAddress();
    }

    /**
     * Returns "" when no interface qualifies.
     */
    public static String getAddressByType(int type) {
        return getInterfaceByType(type).address;
    }

    /**
     * Returns the first non-loopback IPv4 address on a wlan interface, or on an rmnet/ccmni
     * interface when isWifi is false. Returns "" if none is found or on SocketException.
     */
    public static String getLocalIp(boolean isWifi) {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); en = en) {
                NetworkInterface intf = en.nextElement();
                String name = intf.getName();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String host = inetAddress.getHostAddress().toString();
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
