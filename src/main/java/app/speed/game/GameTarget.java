/*
 * Carries a game test's name, URL and candidate server host names; GameTask reads servers.length,
 * so servers must be set before the task runs.
 */
package app.speed.game;

import app.task.TaskRequest;

public class GameTarget extends TaskRequest {
    private String url;
    private String[] servers;
    private String name;

    public GameTarget() {
        super();
    }

    public void setUrl(String _url) {
        url = _url;
    }

    public void setServers(String[] _servers) {
        servers = _servers;
    }

    public String getUrl() {
        return url;
    }

    public String[] getServers() {
        return servers;
    }


    public String getName() {
        return name;
    }

    /**
     * A name ending in IPV6 makes GameTask resolve and ping over IPv6.
     */
    public void setName(String name) {
        this.name = name;
    }
}
