/*
 * Carries the URL and name for one download test; DownloadTask connects to the URL and chooses
 * IPv6 when the name ends in _IPV6.
 */
package app.speed.download;

import app.task.TaskRequest;

public class DownloadTarget extends TaskRequest {
    private String url;
    private String name;


    public DownloadTarget(){
        super();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
