/*
 * Carries the inputs for one page load: the URL, a name whose suffix picks IPv6, an ip string and
 * the PageLoadTester that PageLoadTask runs.
 */
package app.pageload;

import app.task.TaskRequest;

/**
 * 网页测试参数
 * 
 */

public class PageRequest extends TaskRequest {

    /**
     * Only toString reads it.
     */
    private String         userAgent = "";
    /**
     * PageLoadTask checks this name for the "IPV6" suffix.
     */
    private String         name      = "";
    private String         url       = "";
    /**
     * PageLoadTask replaces this tester's listener with itself before running it.
     */
    private PageLoadTester webView   = null;

    private String ip = "";

    public void setWebView(PageLoadTester webView) {
        this.webView = webView;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return this.ip;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public PageLoadTester getWebView() {
        return this.webView;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Two requests match on name and url alone; anything else, null included, is unequal. A null
     * name or url set through the setters makes this and hashCode throw.
     */
    public boolean equals(Object obj) {
        if (obj instanceof PageRequest) {
            PageRequest target = (PageRequest) obj;
            return name.equals(target.getName()) && url.equals(target.getUrl());
        }
        return super.equals(obj);
    }

    /** Built from name and url, as equals is. */
    @Override
    public int hashCode() {
        return name.hashCode() * 31 + url.hashCode();
    }

    @Override
    public String toString() {
        // Leaves out name and ip.
        StringBuilder sb = new StringBuilder();
        sb.append("URL: ").append(url);
        sb.append("\nUSER-AGENT: ").append(userAgent);
        return sb.toString();
    }

}
