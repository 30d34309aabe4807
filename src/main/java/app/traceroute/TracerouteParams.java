/*
 * Holds the host of a traceroute request, with fixed defaults of 20 hops and a timeout of 2, and
 * renders them as a command line.
 */
package app.traceroute;

import app.task.TaskRequest;

public class TracerouteParams extends TaskRequest {
    private String host = "";
    private int maxHops = 20;
    private int timeout = 2;

    public void setHost(String host) {
        this.host = host;
    }

    public void setName(String str) {
    }

    @Override
    public String toString() {
        // For host h this gives "traceroute h -m 20 -q 3 -w 2 -z 3".
        StringBuilder sb = new StringBuilder("traceroute ");
        sb.append(this.host);
        sb.append(" -m ");
        sb.append(this.maxHops);
        sb.append(" -q 3");
        sb.append(" -w ");
        sb.append(this.timeout);
        sb.append(" -z 3");
        return sb.toString();
    }
}
