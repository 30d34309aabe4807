/*
 * Holds one page load's measurements and renders them as status text, error text, a log string and
 * a score from 0 to 3. PageLoadTask fills it through the setters. Validity comes from the
 * inherited status, where only 0 counts as valid in getErrorText and getScore, while dropReason,
 * -1 by default, tells whether a valid result failed.
 */
package app.pageload;

import app.net.IpSearcher;
import app.task.TaskResult;

/**
 * 网页测试结果对象
 * 
 * @desc 网页测试结果对象，包括各项时延、结果指标
 * 
 */
public class PageResult extends TaskResult {

    private String pageName        = "";
    private String pageUrl         = "";
    /**
     * The first host the connection resolved to; getStatusText looks its location up.
     */
    private String pageIp          = "";

    /**
     * Can be negative when PageLoadTask records a failed lookup.
     */
    private long   dnsDelay        = 0L;

    /**
     * PageLoadTask sets it to connect delay plus first packet delay, not the whole load.
     */
    private long   loadCompleteDelay    = 0L;
    private long   connectDelay    = 0L;
    private long   firstPacketDelay = 0L;
    /**
     * Download wait minus first response time.
     */
    private long   renderDelay     = 0L;

    private int    httpCode        = 0;

    /**
     * The elapsed wait time in ms.
     */
    private long   downDelay       = 0L;

    /**
     * Bytes the connection helper moved in total, while totalRecvBytes comes from the page tester.
     */
    private long   pageDownSize    = 0L;

    private long   pageOpenDelay   = 0L;

    /**
     * May be raised by PageLoadTask to the sum of render, load complete and DNS delays.
     */
    private long   firstScreenDelay      = 0L;

    private long   totalRecvBytes  = 0;

    /**
     * -1 means no drop; getScore and getErrorText test for exactly that value.
     */
    private int    dropReason      = -1;

    public PageResult() {

        super();
    }

    public long getRenderDelay() {
        return renderDelay;
    }

    public void setDropReason(int dropReason) {
        this.dropReason = dropReason;
    }

    public void setConnectDelay(long connectDelay) {
        this.connectDelay = connectDelay;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public void setDnsDelay(long dnsDelay) {
        this.dnsDelay = dnsDelay;
    }

    @Override
    public String getStatusName() {
        // The superclass gives an empty string for status 0, so a valid result shows its first
        // screen delay, such as 970ms.
        String msg = super.getStatusName();
        if (!msg.isEmpty()) {
            return msg;
        }
        return this.getFirstScreenDelay() + "ms";
    }

    public void setDropCount(int dropCount) {

    }

    public void setDownDelay(long downDelay) {
        this.downDelay = downDelay;
    }

    public void setPageTitle(String pageTitle) {

    }

    @Override
    public String getStatusText() {
        String msg = super.getStatusText();
        if (!msg.isEmpty()) {
            return msg;
        }

        StringBuilder sb = new StringBuilder();
        // A name containing a dot is shown by its URL instead; a 25-character URL keeps its first
        // 20 characters followed by three dots.
        String domain = pageName;
        if (domain.indexOf(".") > -1) {
            domain = pageUrl;
            if (domain.length() > 20) {
                domain = domain.substring(0, 20) + "...";
            }
        }
        sb.append(" 网站名称:").append(domain);
        sb.append("\n首屏时延:").append(this.firstScreenDelay).append("ms");
        sb.append("\n加载完成时间:").append(this.pageOpenDelay).append("ms");
        sb.append("\nDNS时延:").append(this.dnsDelay).append("ms");
        sb.append("\n连接时延:").append(this.connectDelay).append("ms");
        sb.append("\n首包时延:").append(this.firstPacketDelay).append("ms");
        sb.append("\n信源IP地址:").append(pageIp);
        // Looked up on every call, so building this text repeats the IP search.
        final IpSearcher.Result ipResult = IpSearcher.searchIp(pageIp);
        sb.append("\nIP地址归属:").append(ipResult.location).append("");
        return sb.toString();
    }

    public void setPageDownSize(long pageDownSize) {
        this.pageDownSize = pageDownSize;
    }

    public void setPageIp(String pageIp) {
        this.pageIp = pageIp;
    }

    @Override
    public String getErrorText() {
        // Status decides first: any nonzero status gives the invalid marker even when a drop
        // reason is also set; only a valid result is checked for a drop.
        if (getStatus() != 0) {
            return pageName + "(无效)";
        } else {
            if (getDropReason() != -1) {
                return pageName + "(失败)";
            }
        }
        return pageName;
    }

    public void setLoadCompleteDelay(long loadCompleteDelay) {
        this.loadCompleteDelay = loadCompleteDelay;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public void setFirstScreenDelay(long firstScreenDelay) {
        this.firstScreenDelay = firstScreenDelay;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public void setTotalRecvBytes(long totalRecvBytes) {
        this.totalRecvBytes = totalRecvBytes;
    }

    public void setPageHost(String pageHost) {

    }

    public void setPageOpenDelay(long pageOpenDelay) {
        this.pageOpenDelay = pageOpenDelay;
    }

    public void setPageHeader(String pageHeader) {

    }

    @Override
    public int getType() {
        // Code 1, which TaskTypeNames maps to browser.
        return 1;
    }

    public void setFirstPacketDelay(long firstPacketDelay) {
        this.firstPacketDelay = firstPacketDelay;
    }

    public void setRenderDelay(long renderDelay) {
        this.renderDelay = renderDelay;
    }

    public long getConnectDelay() {
        return connectDelay;
    }

    public void setWhiteScreenDelay(long whiteScreenDelay) {

    }

    public long getDnsDelay() {
        return dnsDelay;
    }

    public long getDownDelay() {
        return downDelay;
    }

    public long getPageDownSize() {
        return pageDownSize;
    }

    public int getDropReason() {
        return dropReason;
    }

    public long getLoadCompleteDelay() {
        return loadCompleteDelay;
    }

    public long getFirstScreenDelay() {
        return firstScreenDelay;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public long getTotalRecvBytes() {
        return totalRecvBytes;
    }

    @Override
    public String toString() {
        // Log format; the downSize label prints pageDownSize and the pageDownSize label prints
        // totalRecvBytes.
        StringBuilder sb = new StringBuilder();
        sb.append("pageName:").append(pageName).append("\n");
        sb.append("pageURL:").append(pageUrl).append("\n");
        sb.append("pageIP:").append(pageIp).append("\n");
        sb.append("firstScreenDelay:").append(firstScreenDelay).append("\n");
        sb.append("pageOpenDelay:").append(pageOpenDelay).append("\n");
        sb.append("dnsLookupDelay:").append(dnsDelay).append("\n");
        sb.append("connectTimeDelay:").append(connectDelay).append("\n");
        sb.append("requestDelay:").append(firstPacketDelay).append("\n");
        sb.append("downDelay:").append(downDelay).append("\n");
        sb.append("downSize:").append(pageDownSize).append("\n");
        sb.append("pageDownSize:").append(totalRecvBytes).append("\n");
        return sb.toString();
    }

    public String getPageIp() {
        return pageIp;
    }

    public String getPageName() {
        return pageName;
    }

    public long getPageOpenDelay() {
        return pageOpenDelay;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    /**
     * 返回 0-3
     */
    public int getScore() {
        // Any drop reason, or a result that is not valid, scores 0, whatever the delays.
        if (dropReason != -1 || getStatus() != 0) {// 有错
            return 0;
        }

        // Graded on first screen delay: up to 1200 ms scores 3, since 36000/7200 - 1 = 4; up to
        // 2000 ms scores 2, since 36000/8000 - 1 = 3.5; anything longer scores 1. For 1500 ms,
        // 36000/7500 - 1 = 3.8 gives 2.
        double score = 0.0;
        // Below 100 ms the formula is skipped; 5.0 grades 3 as the formula would.
        if (firstScreenDelay < 100) {
            score = 5.0;
        } else {// >= 100
            // Past 30000 ms the score is 0, which still grades 1, as the formula's own value at
            // 30000 would.
            if (firstScreenDelay > 30000) {
                score = 0.0;
            } else {
                // 36000/(x + 6000) - 1 大于3.5
                // 返回2 大于4 返回3
                score = 36000.0 / (firstScreenDelay + 6000) - 1;
            }
        }

        if (score >= 4.0) {// 大于 4 优
            return 3;
        } else if (score >= 3.5) {// 大于 3.5 良
            return 2;
        } else {// 其余 中
            return 1;
        }
    }

    public long getFirstPacketDelay() {
        return firstPacketDelay;
    }

}
