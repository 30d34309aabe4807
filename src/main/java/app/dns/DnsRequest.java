package app.dns;

import app.task.TaskRequest;

/**
 * Holds the host to resolve and a query type name, where "AAAA" selects AAAA. toString returns
 * only the host.
 */
public class DnsRequest extends TaskRequest {

    private String name3 = "";
    private String host = "";

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    @Override
    public String toString() {
        return host;
    }

    public String getName() {
        return name3;
    }

    public void setName(String name) {
        name3 = name;
    }

}
