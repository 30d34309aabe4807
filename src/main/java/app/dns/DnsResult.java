/*
 * Carries the outcome of one DNS lookup and renders it as text. Status starts at -1 in the
 * constructor, and 0 means success. getStatusName and getStatusText choose between success output
 * built from the stored fields and the message that ErrorMessages gives for the status code.
 */
package app.dns;

import app.speedtest.model.ErrorMessages;
import app.task.TaskResult;

public class DnsResult extends TaskResult {
    private long costTime = 0;
    private String domainName = "";
    private String canonicalName = "";
    private String answers = "";
    private String rawAnswers = "";
    private String ip = "";
    /**
     * Null until setQueryType is called, unlike the other fields, which start empty.
     */
    private String queryType;


    public DnsResult() {
        setStatus(-1);
    }

    public void setCostTime(long time) {
        costTime = time;
    }

    @Override
    public String getStatusName() {

        // On success the name is the query time, e.g. '35ms' for a costTime of 35.
        if (getStatus() == 0) {
            return getCostTime() + "ms";
        }
        return ErrorMessages.getMessage(getStatus());
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    @Override
    public String getStatusText() {
        StringBuilder sb;

        // The labels are Chinese: success lists domain name, resolution delay, CNAME and IP
        // address; failure lists the domain and the status message.
        if (getStatus() == 0) {
            sb = new StringBuilder();
            sb.append(" 域名：");
            sb.append(domainName).append("\n");

            // costTime starts at 0, so the delay line is printed unless a negative value was set.
            if (this.costTime >= 0) {
                sb.append("DNS解析时延：").append(this.costTime).append("ms\n");
            }

            sb.append("CNAME：").append(this.canonicalName).append("\nIP地址：");

            sb.append(this.ip).append("");
        } else {
            sb = new StringBuilder(" 解析:");
            sb.append(domainName).append("\n");

            sb.append(ErrorMessages.getMessage(getStatus()));
        }
        return sb.toString();
    }

    public void setAnswers(String ans) {
        answers = ans;
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public String getErrorText() {

        // Uses the base class's error text when it is non-empty, otherwise falls back to the
        // domain name.
        String errorString = super.getErrorText();
        if (!errorString.isEmpty()) {
            return errorString;
        }

        return getDomainName();
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setCanonicalName(String name) {
        canonicalName = name;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public void setRawAnswers(String rawAnswers) {
        this.rawAnswers = rawAnswers;
    }

    public String getDomainName() {
        return domainName;
    }

    public long getCostTime() {
        return costTime;
    }

    public String getAnswers() {
        return answers;
    }

    public String getIp() {
        return ip;
    }

    public String getCanonicalName() {
        return canonicalName;
    }

    public String getQueryType() {
        return queryType;
    }

    public String getRawAnswers() {
        // Trims the trailing '||' that DnsLookupTask appends after each record, so 'a||b||'
        // becomes 'a||b'; a string without it is returned as is.
        String rAnswers = rawAnswers.toString();
        if (rAnswers.endsWith("||")) {
            rAnswers = rAnswers.substring(0, rAnswers.length() - 2);
        }

        return rAnswers;
    }

    @Override
    public String toString() {
        return getStatusText();

    }
}
