package app.net.conn;

import app.speedtest.model.SpeedServer;
import app.task.TaskRequest;

/**
 * Sample counts are derived whenever duration or interval is set. A task reads them when it is
 * built, so set those values first.
 */
public class SpeedConfig extends TaskRequest {
    private int downThreads = 0;
    private int durationSeconds = 8;
    private String key = "";
    private String label = "";
    private int netClass = 0;
    private int sampleCount = 16;
    private int sampleIntervalMs = 500;
    private SpeedServer server = null;
    private int shortSampleCount = 4;
    private int subType = 0;
    private float threshold = 10.0f;
    private String userAgent = "";
    private int uploadThreads = 0;
    private int warmupSeconds = 0;

    private void recalculate() {
        // Integer division: the defaults of 8 s at 500 ms give 16, and 8 s at 300 ms gives 26. An
        // interval of 0 throws ArithmeticException.
        this.sampleCount = (this.durationSeconds * 1000) / this.sampleIntervalMs;
        // Warm-up always covers about two seconds: 2000 / 500 = 4 ticks, matching the default.
        this.shortSampleCount = 2000 / this.sampleIntervalMs;
    }

    /**
     * Cast to int when sent to the server, so 150.7 is sent as 150.
     */
    public void setThreshold(float threshold2) {
        this.threshold = threshold2;
    }

    public void setDownThreads(int downThreads2) {
        this.downThreads = downThreads2;
    }

    public void setServer(SpeedServer server2) {
        this.server = server2;
    }

    public void setSampleIntervalMs(int sampleIntervalMs2) {
        this.sampleIntervalMs = sampleIntervalMs2;
        recalculate();
    }

    public void setLabel(String label2) {
        this.label = label2;
    }

    public float getThreshold() {
        return this.threshold;
    }

    public void setDurationSeconds(int durationSeconds2) {
        this.durationSeconds = durationSeconds2;
        recalculate();
    }

    public void setUserAgent(String userAgent2) {
        this.userAgent = userAgent2;
    }

    public int getDownThreads() {
        return this.downThreads;
    }

    public void setNetClass(int netClass2) {
        this.netClass = netClass2;
    }

    public void setKey(String key2) {
        this.key = key2;
    }

    public String getLabel() {
        return this.label;
    }

    public void setSubType(int subType2) {
        this.subType = subType2;
    }

    public int getSampleIntervalMs() {
        return this.sampleIntervalMs;
    }

    public void setWarmupSeconds(int warmupSeconds2) {
        this.warmupSeconds = warmupSeconds2;
        // The derived counts do not depend on warmupSeconds. Only the interval and duration feed
        // them.
        recalculate();
    }

    public int getNetClass() {
        return this.netClass;
    }

    public void setUploadThreads(int uploadThreads2) {
        this.uploadThreads = uploadThreads2;
    }

    public int getSubType() {
        return this.subType;
    }

    public int getSampleCount() {
        return this.sampleCount;
    }

    public int getShortSampleCount() {
        return this.shortSampleCount;
    }

    public int getWarmupSeconds() {
        return this.warmupSeconds;
    }

    public SpeedServer getServer() {
        return this.server;
    }

    public String getUserAgent() {
        return this.userAgent;
    }

    public int getUploadThreads() {
        return this.uploadThreads;
    }

    public String getKey() {
        return this.key;
    }
}
