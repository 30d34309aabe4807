/*
 * Static helpers that fill a PingConfig, run a PingTask with no listener by calling call directly,
 * and return its result.
 */
package app.ping.task;

import android.content.Context;

public class PingRunner {
    public static PingResult ping(Context context, String url, int count, int size, boolean ipv6, boolean preferTcp, boolean allowTcpFallback, int port) {
        PingConfig config = new PingConfig();
        config.setHost(url);
        // PingTask switches to the ping6 command only when the name is exactly "ping6".
        config.setName(ipv6 ? "ping6" : "ping");
        config.setCount(count);
        config.setPacketSize(size);
        config.setPort(port);

        PingTask pingTask = new PingTask(context, config, preferTcp, allowTcpFallback);
        pingTask.setListener(null);
        pingTask.call();

        return pingTask.getResult();
    }

    /**
     * TCP-only variant: tcpOnly skips the shell ping, and count sets how many HTTP connects go to
     * the port.
     */
    public static PingResult ping(Context context, String url, int count, int port) {
        PingConfig config = new PingConfig();
        config.setHost(url);
        config.setPort(port);
        config.setTcpOnly(true);
        config.setTcpCount(count);

        PingTask pingTask = new PingTask(context, config, false, true);
        pingTask.setListener(null);
        pingTask.call();

        return pingTask.getResult();
    }
}
