/*
 * Holds the fields of one HTTP-based DNS test result and formats them for display. Status 0
 * selects a detailed success text built from host, lookup time, dig type, server name and result
 * state. Any other status is shown as the host plus the ErrorMessages text for that code.
 */
package app.dns.http;

import app.speedtest.model.ErrorMessages;
import app.task.TaskResult;

public class HttpResult extends TaskResult {
    private String title = "";
    private String host = "";
    private String digType = "A";
    private String ip = "";
    private String serverName = "";
    private long lookupTime = 0;
    private String cnames = "";
    private String serverAddress = "";
    private String testState = "";
    private int resultCode = 0;
    private int statusCode = 0;
    private int retryCount = 0;
    private String resultState = "";

    @Override
    public String getStatusName() {
        // Success shows the lookup time, e.g. '12ms'; otherwise it shows the status code's
        // message.
        if (getStatus() == 0) {
            return getLookupTime() + "ms";
        }

        return ErrorMessages.getMessage(getStatus());
    }

    @Override
    public int getType() {
        return 19;
    }

    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public String getStatusText() {
        StringBuilder sb;
        if (getStatus() == 0) {
            sb = new StringBuilder();
            sb.append(" 域名：");
            sb.append(host).append("\n");

            // lookupTime starts at 0, so the delay line is printed unless a negative value is
            // stored.
            if (lookupTime >= 0) {
                sb.append("解析时延：").append(lookupTime).append("ms\n");
            }
            // Labels are Chinese for DIG method, server and test state; digType defaults to 'A'.
            sb.append("DIG方式: ").append(digType).append("\n");
            sb.append("服务器: ");
            sb.append(serverName).append("\n");
            sb.append("测试状态: ");
            sb.append(resultState);
        } else {
            sb = new StringBuilder(" 解析:");
            sb.append(host).append("\n");
            sb.append(ErrorMessages.getMessage(getStatus()));
        }

        return sb.toString();
    }

    @Override
    public String getErrorText() {
        // Uses the base class's error text when it is non-empty, otherwise the title.
        String errorString = super.getErrorText();
        if (!errorString.isEmpty()) {
            return errorString;
        }

        return getTitle();
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getIp() {
        return ip;
    }

    public String getDigType() {
        return digType;
    }

    public long getLookupTime() {
        return lookupTime;
    }

    public String getCnames() {
        return cnames;
    }

    public String getTitle() {
        return title;
    }

    public String getTestState() {
        return testState;
    }

    public String getResultState() {
        return resultState;
    }

    public String getHost() {
        return host;
    }
}
