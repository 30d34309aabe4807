/*
 * Result of a traceroute task, with result type 6. Its text methods build their output from the
 * status, URL, hop count and hop list. A nonzero status is turned into a message by ErrorMessages,
 * while status 0 shows the hop count.
 */
package app.traceroute;

import app.speedtest.model.ErrorMessages;
import app.task.TaskResult;

public class TracerouteResult extends TaskResult {
    private StringBuilder rawOutput = new StringBuilder();
    private String url = "";
    private int hopCount = 0;
    private String address;
    private StringBuilder hops = new StringBuilder();

    @Override
    public String getStatusName() {
        // Status 0 gives the hop count followed by the 跳 suffix, e.g. 7 gives "7跳".
        if (getStatus() != 0) {
            return ErrorMessages.getMessage(getStatus());
        }
        StringBuilder sb = new StringBuilder();
        sb.append(getHopCount());
        sb.append("跳");
        return sb.toString();
    }

    @Override
    public String getStatusText() {
        StringBuilder stringBuilder;
        // The failure text uses "URL:" without a space and puts the error message on its second
        // line. The success text uses "URL: " and adds a hop-count line.
        if (getStatus() != 0) {
            stringBuilder = new StringBuilder();
            stringBuilder.append("URL:");
            stringBuilder.append(getUrl());
            stringBuilder.append("\n");
            stringBuilder.append(ErrorMessages.getMessage(getStatus()));
        } else {
            stringBuilder = new StringBuilder();
            stringBuilder.append("URL: ");
            stringBuilder.append(getUrl());
            stringBuilder.append("\n");
            stringBuilder.append("跳数: ");
            stringBuilder.append(getHopCount());
            stringBuilder.append("跳");
        }
        return stringBuilder.toString();
    }

    @Override
    public String getErrorText() {
        String errorText = super.getErrorText();
        // The URL is returned when the base class gives an empty error text.
        if (!errorText.isEmpty()) {
            return errorText;
        }
        return getUrl();
    }

    @Override
    public int getType() {
        return 6;
    }

    public String getRawOutput() {
        return this.rawOutput.toString();
    }

    public String getAddress() {
        return this.address;
    }

    public String getUrl() {
        return this.url;
    }

    public int getHopCount() {
        return this.hopCount;
    }

    public String getHops() {
        String hopsStr = this.hops.toString();
        // Hops are joined by "||", and one trailing separator is dropped, e.g. "a||b||" gives
        // "a||b".
        if (hopsStr.endsWith("||")) {
            return hopsStr.substring(0, hopsStr.length() - 2);
        }
        return hopsStr;
    }

    @Override
    public String toString() {
        return getRawOutput();
    }
}
