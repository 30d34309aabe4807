package app.net;

import app.device.info.DnsResolver;

import java.net.InetAddress;
import java.util.regex.Pattern;

/**
 * Classifies IP literals and resolves host names. Literal checks never touch DNS.
 */
public class HostResolver {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern IPV6_CHARS = Pattern.compile("[0-9a-fA-F:.]+(%[\\w.]+)?");

    public static boolean isIpv4(String host) {
        return host != null && IPV4.matcher(host).matches();
    }

    /** A bare IPv6 literal, without brackets. */
    public static boolean isIpv6(String host) {
        return host != null && host.indexOf(':') >= 0 && literal(host) != null;
    }

    /** An IPv4 or IPv6 literal; an IPv6 one may stand in brackets as in a URL's host. */
    public static boolean isIp(String host) {
        return isIpv4(host) || isIpv6(unbracket(host));
    }

    /** Loopback, private, link-local and shared (carrier-grade NAT) ranges, and IPv6 unique-local. */
    public static boolean isPrivate(String ip) {
        byte[] a = literal(ip);
        if (a == null) {
            return false;
        }
        int b0 = a[0] & 0xff, b1 = a[1] & 0xff;
        if (a.length == 4) {
            return b0 == 10 || b0 == 127 || (b0 == 172 && b1 >= 16 && b1 < 32) || (b0 == 192 && b1 == 168)
                    || (b0 == 169 && b1 == 254) || (b0 == 100 && b1 >= 64 && b1 < 128);
        }
        return isLoopback6(a) || (b0 & 0xfe) == 0xfc || (b0 == 0xfe && (b1 & 0xc0) == 0x80);
    }

    /** This-network, multicast and the reserved class-E ranges, and IPv6 unspecified and multicast. */
    public static boolean isReserved(String ip) {
        byte[] a = literal(ip);
        if (a == null) {
            return false;
        }
        int b0 = a[0] & 0xff;
        if (a.length == 4) {
            return b0 == 0 || b0 >= 224;
        }
        boolean zero = true;
        for (byte b : a) {
            zero &= b == 0;
        }
        return zero || b0 == 0xff;
    }

    /** The host's first address as text, without brackets; "" when it does not resolve. */
    public static String resolve(String host) {
        String bare = unbracket(host);
        if (isIp(bare)) {
            return bare;
        }
        try {
            return InetAddress.getByName(bare).getHostAddress();
        } catch (Exception e) {
            Logger.exception("HostResolver", e);
            return "";
        }
    }

    /** With preferV4 the first IPv4 address, otherwise the first IPv6 one; "" when none. */
    public static String resolve(String host, boolean preferV4) {
        return DnsResolver.resolveHost(host, !preferV4);
    }

    private static String unbracket(String host) {
        if (host != null && host.startsWith("[") && host.endsWith("]")) {
            return host.substring(1, host.length() - 1);
        }
        return host;
    }

    /** The address of an IPv4 or IPv6 literal, parsed once; null for anything else. */
    private static byte[] literal(String host) {
        boolean v6 = host != null && host.indexOf(':') >= 0 && IPV6_CHARS.matcher(host).matches();
        if (!v6 && !isIpv4(host)) {
            return null;
        }
        try {
            byte[] address = InetAddress.getByName(host).getAddress();
            return !v6 || address.length == 16 ? address : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isLoopback6(byte[] a) {
        for (int i = 0; i < 15; i++) {
            if (a[i] != 0) {
                return false;
            }
        }
        return a[15] == 1;
    }
}
