package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;
import java.util.List;

/**
 * Picks the DNS server of the active network.
 */
public class DnsServerPicker {

    private final Context context;

    public DnsServerPicker(Context context) {
        this.context = context;
    }

    /** The first DNS server of the active network; null when none is known. */
    public String pick() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = cm.getActiveNetwork();
            LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
            List<InetAddress> servers = properties == null ? null : properties.getDnsServers();
            if (servers != null && !servers.isEmpty()) {
                return servers.get(0).getHostAddress();
            }
        } catch (Exception e) {
            Logger.exception("DnsServerPicker", e);
        }
        return null;
    }
}
