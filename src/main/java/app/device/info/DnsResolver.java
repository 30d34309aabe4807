/*
 * Turns a host string into IP address text. Literal IPv4 and IPv6 hosts are returned as given, and
 * a bracketed IPv6 host is returned without its brackets. Any other name is looked up, and the
 * first address of the wanted family is returned, or an empty string when the lookup fails or
 * finds none.
 */
package app.device.info;

import app.net.HostResolver;
import app.net.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DnsResolver {

    public static String resolveHost(String host, boolean v6) {
        String ipaddr = "";
        try {
            if (HostResolver.isIpv4(host) || HostResolver.isIpv6(host)) {
                return host;
            }
            if (host.startsWith("[") && host.endsWith("]")) {
                return host.substring(1, host.length() - 1);
            }
            InetAddress[] addrs = InetAddress.getAllByName(host);
            for (int i = 0; i < addrs.length; i++) {
                // With v6 false only 4-byte addresses are taken, and with v6 true only 16-byte
                // ones. So a name that has only IPv4 addresses, asked for with v6 true, gives an
                // empty string.
                if (v6 || addrs[i].getAddress().length != 4) {
                    if (v6 && addrs[i].getAddress().length == 16) {
                        ipaddr = addrs[i].getHostAddress();
                        break;
                    }
                } else {
                    ipaddr = addrs[i].getHostAddress();
                    break;
                }
            }
        } catch (UnknownHostException e) {
            // 域名解析错误时，返回空字符串
            Logger.exception("DnsUtils", e);
        }
        return ipaddr;
    }

}
