package app.dns;

import app.task.TaskRequest;

/**
 * Holds the host to resolve and, as its name, the query type, where "AAAA" selects AAAA.
 * toString returns only the host.
 */
public class DnsRequest extends TaskRequest {

    private String queryType = "";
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
        return queryType;
    }

    public void setName(String name) {
        queryType = name;
    }

}
