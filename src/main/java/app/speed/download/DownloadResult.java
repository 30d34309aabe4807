/*
 * Holds the measurements of one download speed test and turns them into display text. The fields
 * cover delays, byte count, speeds, redirect details and the response and error codes. Delays
 * start at -1 and counts, speeds and codes at 0 until a setter runs. The fields are
 * package-private, so DownloadTask in the same package can write errorCode directly without its
 * setter. getSummary and getDetail use the base class text whenever it is non-empty and build
 * their own text from these fields only when it is empty.
 */
package app.speed.download;

import app.device.info.SpeedFormatter;
import app.task.TaskResult;

public class DownloadResult extends TaskResult {
    String fileName = "";
    String ip = "";
    String url = "";
    String redirectUrl = "";
    String redirectIp = "";
    /**
     * Delays are in milliseconds, as DownloadTask measures them, and a delay keeps -1 if that
     * stage was never reached.
     */
    int dnsDelay = -1;
    int connDelay = -1;
    int requestDelay = -1;
    int downloadDelay = -1;
    /**
     * DownloadTask narrows a long byte total into this int.
     */
    int totalBytes = 0;
    int redirectCount = 0;
    float avgSpeed = 0;
    float maxSpeed = 0;
    int responseCode = 0;
    /**
     * Written directly by DownloadTask on failure and through setErrorCode when the task is
     * cancelled.
     */
    int errorCode = 0;

    @Override
    public int getType() {
        return 7;
    }

    public DownloadResult() {
    }


    /**
     * Buckets the average speed, in the same Mbps used by getSummary: 0 or less gives 0, under 20
     * gives 1, 20 to under 40 gives 2, and 40 or more gives 3. For example, 25.0 gives 2 and 40.0
     * gives 3.
     */
    public int getSpeedLevel() {
        if (avgSpeed > 0) {
            if (avgSpeed >= 40) {
                return 3;
            } else if (avgSpeed >= 20) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    public float getAvgSpeed() {
        return avgSpeed;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public int getConnDelay() {
        return connDelay;
    }

    public int getDnsDelay() {
        return dnsDelay;
    }

    public int getDownloadDelay() {
        return downloadDelay;
    }

    public int getTotalBytes() {
        return totalBytes;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getRedirectIp() {
        return redirectIp;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public int getRedirectCount() {
        return redirectCount;
    }

    public int getRequestDelay() {
        return requestDelay;
    }

    public String getIp() {
        return ip;
    }

    public void setFileName(String _fileName) {
        fileName = _fileName;
    }

    public void setUrl(String _url) {
        url = _url;
    }

    public void setTotalBytes(int _totalBytes) {
        totalBytes = _totalBytes;
    }

    public void setRedirectIp(String _redirectIp) {
        redirectIp = _redirectIp;
    }

    public void setRedirectUrl(String _redirectUrl) {
        redirectUrl = _redirectUrl;
    }

    public void setRedirectCount(int _redirectCount) {
        redirectCount = _redirectCount;
    }

    public void setRequestDelay(int _requestDelay) {
        requestDelay = _requestDelay;
    }

    public void setResponseCode(int _responseCode) {
        responseCode = _responseCode;
    }

    public void setErrorCode(int _errorCode) {
        errorCode = _errorCode;
    }

    public void setDownloadDelay(int _downloadDelay) {
        downloadDelay = _downloadDelay;
    }

    public void setConnDelay(int _connDelay) {
        connDelay = _connDelay;
    }

    public void setDnsDelay(int _dnsDelay) {
        dnsDelay = _dnsDelay;
    }

    public void setMaxSpeed(float _maxSpeed) {
        maxSpeed = _maxSpeed;
    }

    public void setAvgSpeed(float _avgSpeed) {
        avgSpeed = _avgSpeed;
    }

    public void setIp(String _ip) {
        ip = _ip;
    }


    /**
     * Any non-zero status marks the name with the (无效) suffix.
     */
    @Override
    public String getDisplayName() {
        if (getStatus() != 0) {
            return getFileName() + "(无效)";
        }
        return getFileName();
    }

    /**
     * super.getSummary must not return null, because isEmpty is called on it.
     */
    @Override
    public String getSummary() {
        String str = super.getSummary();
        return !str.isEmpty() ? str : SpeedFormatter.formatTwoDecimals(getAvgSpeed()) + "Mbps";
    }

    /**
     * A non-empty base detail replaces the DNS delay and speed lines, but the file name line is
     * kept above it in both cases.
     */
    @Override
    public String getDetail() {
        StringBuilder sb;
        String str = super.getDetail();
        if (!str.isEmpty()) {
            sb = new StringBuilder(" 文件名称:");
            sb.append(getFileName()).append("\n").append(str);

        } else {
            sb = new StringBuilder(" 文件名称:");
            sb.append(getFileName()).append("\nDNS解析时延:");
            sb.append(getDnsDelay()).append("ms\n平均下载速率:");
            sb.append(SpeedFormatter.formatTwoDecimals(getAvgSpeed())).append("Mbps");
        }

        return sb.toString();
    }
}
