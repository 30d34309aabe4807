/*
 * Gathers ping output one line at a time and turns it into statistics and display text. Before the
 * "ping statistics" line, each reply line adds its delay to a running jitter sum. From that line
 * on, the summary lines give sent and received counts, loss percent and min/avg/max/mdev. Every
 * line is also kept as raw text. getStatusName, getErrorText and getStatusText prefer the parent's
 * error state and otherwise format these values.
 */
package app.ping.task;

import app.net.StringUtils;
import app.speedtest.model.ErrorMessages;
import app.task.TaskProgress;
import app.task.TaskResult;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingResult extends TaskResult {
    /**
     * One line of ping output, passed as progress to listeners and to addLine.
     */
    public static class PingLine extends TaskProgress {
        private String text = "";

        public void setText(String text) {
            this.text = text;
        }

        public String getText() {
            return this.text;
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * Running state for jitter, updated by each reply line before the summary starts.
     */
    private float lastDelay = 0;
    private float prevDelay = 0;
    private float totalJitter = 0;
    private int replyCount = 0;

    private int sentCount = 0; //发包数量
    private int receivedCount = 0; //接收数量
    private int lossRate = 0; //丢包率

    private float minDelay = 0f;
    private float avgDelay = 0f;
    private float maxDelay = 0f;
    private float jitter = 0f; //平均抖动
    private float stdDev = 0f; //标准差

    private int packetBytes = 0; //数据包大小
    private String targetAddress = ""; //目标地址
    private String resolvedAddress = ""; //解析地址
    /**
     * PingTask sets this to 1 for ping and 3 for ping6.
     */
    int ttl;

    public int getTtl() {
        return this.ttl;
    }

    public int getPacketBytes() {
        return this.packetBytes;
    }

    public String getTargetAddress() {
        return this.targetAddress;
    }

    public float getStdDev() {
        return this.stdDev;
    }

    public float getMaxDelay() {
        return this.maxDelay;
    }

    public float getAvgDelay() {
        return this.avgDelay;
    }

    public float getMinDelay() {
        return this.minDelay;
    }

    public int getLossRate() {
        return this.lossRate;
    }

    public int getReceivedCount() {
        return this.receivedCount;
    }

    public float getJitter() {
        return this.jitter;
    }

    public int getSentCount() {
        return this.sentCount;
    }

    public String getResolvedAddress() {
        return this.resolvedAddress;
    }

    /**
     * Set by the first line containing "ping statistics" and never cleared, so any later reply
     * lines are ignored.
     */
    private boolean summaryStarted = false;
    /**
     * rawOutput joins lines with newlines and rawLines joins them with "||".
     */
    private StringBuilder rawOutput = new StringBuilder();
    private StringBuilder rawLines = new StringBuilder();


    public String getRawLines() {
        return this.rawLines.toString();
    }

    /**
     * Compiles the regex on each call and returns the first match, because the loop returns on its
     * first pass, or "" when nothing matches.
     */
    private String findMatch(String line, String regex) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(line);
        while (m.find()) {
            return m.group();
        }
        return "";
    }

    /**
     * Splits on the regex and returns piece tagId when there are at least partCount pieces. For
     * example, "3 packets transmitted" split on a space gives three pieces, so partCount 1 and
     * tagId 0 give "3". Empty input gives "".
     */
    private String splitPart(String line, String regex, int partCount, int tagId) {
        if (!TextUtils.isEmpty(line)) {
            String[] spckets = line.split(regex);
            if (spckets.length >= partCount) {
                return spckets[tagId];
            }
        }
        return "";
    }

    /**
     * Parses before appending, so the counters already reflect this line when it reaches the raw
     * text.
     */
    public void addLine(PingResult.PingLine line) {
        this.parseLine(line.getText());
        this.rawOutput.append(line).append("\n");
        this.rawLines.append(line).append("||");
    }

    private void parseLine(String line) {
        if (-1 != line.indexOf("ping statistics")) {
            this.summaryStarted = true;
        }
        if (this.summaryStarted) {
            // Each statistic is matched on its own, so the fields are filled from whichever
            // summary line holds them.
            String s = this.splitPart(this.findMatch(line, "\\d+ packets transmitted"), " ", 1, 0);
            if (!TextUtils.isEmpty(s)) {
                this.setSentCount(Integer.valueOf(s));
            }
            // 3 packets transmitted, 3 received, 0% packet loss, time 2004ms
            s = this.splitPart(this.findMatch(line, "\\d+ received"), " ", 1, 0);
            if (!TextUtils.isEmpty(s)) {
                this.setReceivedCount(Integer.valueOf(s));
            }

            //丢包率
            s = this.splitPart(this.findMatch(line, "[\\d.]+% packet loss"), " ", 1, 0);
            // "0% packet loss" yields first piece "0%", which is cut at % to 0; a fraction such as
            // "33.3333%" is rounded to 33.
            if (!TextUtils.isEmpty(s)) {
                int pos = s.indexOf("%");
                if (-1 == pos) {
                    this.setLossRate((int) Math.round(Double.parseDouble(s)));
                } else {
                    this.setLossRate((int) Math.round(Double.parseDouble(s.substring(0, pos))));
                }
            }

            //总耗时
            // 3 packets transmitted, 3 received, 0% packet loss, time 2004ms
            String timeBlock = this.splitPart(this.findMatch(line, "time \\d+ms"), " ", 2, 1);
            if (!TextUtils.isEmpty(timeBlock)) {
                int pos = timeBlock.indexOf("ms");
                if (-1 != pos) {
                    this.setTimeMs((long)Integer.valueOf(timeBlock.substring(0, pos)));
                    this.setLabel(timeBlock.substring(pos));
                }
            }
            //时延
            // rtt min/avg/max/mdev = 9.222/9.630/9.803/0.206 ms
            String delays = this.findMatch(line, "rtt (\\w+[/]?)+ [=] (.+[/]?)+ ms");
            // "rtt min/avg/max/mdev = 9.222/9.630/9.803/0.206 ms" splits on spaces into five
            // pieces: piece 1 holds the labels and piece 3 the values. Without a match both are
            // "", which split into one piece and fail the length check below.
            String labels = this.splitPart(delays, " ", 5, 1);
            String values = this.splitPart(delays, " ", 5, 3);
            String[] labelPieces = labels.split("[/]");
            String[] valuePieces = values.split("[/]");
            if (labelPieces.length > 1 && labelPieces.length == valuePieces.length) {
                for (int i = 0; i < labelPieces.length; ++i) {
                    // Values are matched by label name, so the order of the names on the line does
                    // not matter. mdev fills stdDev.
                    if (labelPieces[i].equals("min")) {
                        this.setMinDelay(Float.valueOf(valuePieces[i]));
                    } else if (labelPieces[i].equals("avg")) {
                        this.setAvgDelay(Float.valueOf(valuePieces[i]));
                    } else if (labelPieces[i].equals("max")) {
                        this.setMaxDelay(Float.valueOf(valuePieces[i]));
                    } else if (labelPieces[i].equals("mdev")) {
                        this.setStdDev(Float.valueOf(valuePieces[i]));
                    }
                }

                // Jitter is the mean gap between consecutive replies. For delays 8.0, 9.0 and 8.5,
                // the gaps 1.0 and 0.5 sum to 1.5 over 3 replies, so 1.5/2 = 0.75. It is set only
                // when an rtt line parses.
                if (this.replyCount > 1) {
                    this.setJitter(this.totalJitter / (this.replyCount - 1));
                }
            }
        } else {
            if (line.contains("bytes from")) {
                // 64 bytes from <ip>: icmp_seq=1 ttl=62 time=8.02 ms
                String time = StringUtils.substringBetween(line, "time=", " ms");
                if(!TextUtils.isEmpty(time)) {
                    this.replyCount++;
                    this.lastDelay = Float.valueOf(time);
                    // The first reply still has prevDelay 0, so it adds no gap and only seeds
                    // prevDelay.
                    if (this.prevDelay > 0.01) {
                        this.totalJitter = this.totalJitter + Math.abs(this.lastDelay - this.prevDelay);
                    }
                    this.prevDelay = this.lastDelay;
                }
            }
        }
    }

    public void setJitter(float v) {
        this.jitter = v;
    }

    public void setLossRate(int v) {
        this.lossRate = v;
    }

    public void setStdDev(float v) {
        this.stdDev = v;
    }

    public void setMaxDelay(float v) {
        this.maxDelay = v;
    }

    public void setAvgDelay(float v) {
        this.avgDelay = v;
    }

    public void setReceivedCount(int v) {
        this.receivedCount = v;
    }

    public void setSentCount(int v) {
        this.sentCount = v;
    }

    public void setMinDelay(float v) {
        this.minDelay = v;
    }

    @Override
    public int getType() {
        return 4;
    }

    public void setLabel(String v) {
    }

    public void setTimeMs(long v) {
    }

    public void setResolvedAddress(String ip) {
        this.resolvedAddress = ip;
    }

    public void setTargetAddress(String host) {
        this.targetAddress = host;
    }

    public void setPacketBytes(int v) {
        this.packetBytes = v;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public String getRawOutput() {
        return this.rawOutput.toString();
    }

    @Override
    public String toString() {
        return this.getRawOutput();
    }

    @Override
    public String getStatusName() {
        // A non-zero status shows its message; otherwise the average is shown, e.g. "9.63ms".
        if (this.getStatus() != 0) {
            return ErrorMessages.getMessage(this.getStatus());
        }
        return String.format("%.2f", this.getAvgDelay()) + "ms";
    }

    @Override
    public String getErrorText() {
        String res = super.getErrorText();
        if (!res.isEmpty()) {
            return res;
        }
        // Falls back to the target host when no resolved address was set.
        String ip = this.getResolvedAddress();
        if (ip.isEmpty()) {
            return this.getTargetAddress();
        }
        return ip;
    }

    @Override
    public String getStatusText() {
        String res = super.getStatusText();
        if (!res.isEmpty()) {
            // When the parent reports a status, only the target line is put in front of it and the
            // metrics are left out.
            return " 目标方向:" + this.getTargetAddress() + "\n" + res;
        }

        String ip = this.getResolvedAddress();
        if (ip.isEmpty()) {
            ip = this.getTargetAddress();
        }
        res = " 目标方向: " + ip + "\n";
        res += "包大小: " + this.getPacketBytes() + "B\n";
        res += "发送包数: " + this.getSentCount() + "个\n";
        res += "接收包数: " + this.getReceivedCount() + "个\n";
        res += "丢包率: " + this.getLossRate() + "%\n";
        res += "平均时延: " + String.format("%.2f", this.getAvgDelay()) + " ms\n";
        res += "最小时延: " + String.format("%.2f", this.getMinDelay()) + " ms\n";
        res += "最大时延: " + String.format("%.2f", this.getMaxDelay()) + " ms\n";
        res += "抖动时延: " + String.format("%.2f", this.getJitter()) + " ms\n";
        res += "均差时延: " + String.format("%.2f", this.getStdDev()) + " ms";
        return res;
    }
}
