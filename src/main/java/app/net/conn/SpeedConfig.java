/*
 * Holds the settings for one speed-test run: target server, thread counts per direction, label,
 * server-issued key, bandwidth threshold and sampling timing. The sample counts are derived
 * values: each setter for duration, sample interval or warmup calls recalculate, so the counts
 * follow the latest timing. SpeedTestTask fills the thread counts and threshold, and TransferTask
 * reads the timing when it is constructed.
 */
package app.net.conn;

import app.speedtest.model.SpeedServer;
import app.task.TaskRequest;

public class SpeedConfig extends TaskRequest {
    /**
     * Zero means unset. SpeedTestTask.adjustThreads replaces both thread counts unless both are
     * already non-zero.
     */
    private int downThreads = 0;
    private int durationSeconds = 8;
    private String key = "";
    private String label = "";
    private int netClass = 0;
    /**
     * The default matches what recalculate gives for the defaults: 8 s * 1000 / 500 ms = 16.
     */
    private int sampleCount = 16;
    private int sampleIntervalMs = 500;
    private SpeedServer server = null;
    /**
     * Used as the preheat tick count. The default is 2000 / 500 = 4.
     */
    private int shortSampleCount = 4;
    private int subType = 0;
    private float threshold = 10.0f;
    private String userAgent = "";
    private int uploadThreads = 0;
    private int warmupSeconds = 0;

    /**
     * Integer division truncates, e.g. an 8 s duration at 300 ms gives 8000 / 300 = 26 samples and
     * 2000 / 300 = 6 preheat ticks; sampleIntervalMs must be non-zero or this throws
     * ArithmeticException.
     */
    private void recalculate() {
        this.sampleCount = (this.durationSeconds * 1000) / this.sampleIntervalMs;
        this.shortSampleCount = 2000 / this.sampleIntervalMs;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    public void setDownThreads(int downThreads) {
        this.downThreads = downThreads;
    }

    public void setServer(SpeedServer server) {
        this.server = server;
    }

    public void setSampleIntervalMs(int sampleIntervalMs) {
        this.sampleIntervalMs = sampleIntervalMs;
        recalculate();
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public float getThreshold() {
        return this.threshold;
    }

    public void setDurationSeconds(int durationSeconds) {
        this.durationSeconds = durationSeconds;
        recalculate();
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public int getDownThreads() {
        return this.downThreads;
    }

    public void setNetClass(int netClass) {
        this.netClass = netClass;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return this.label;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public int getSampleIntervalMs() {
        return this.sampleIntervalMs;
    }

    /**
     * warmupSeconds does not enter recalculate; TransferTask only publishes preheat samples when
     * it equals 1.
     */
    public void setWarmupSeconds(int warmupSeconds) {
        this.warmupSeconds = warmupSeconds;
        recalculate();
    }

    public int getNetClass() {
        return this.netClass;
    }

    public void setUploadThreads(int uploadThreads) {
        this.uploadThreads = uploadThreads;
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
