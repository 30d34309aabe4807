/*
 * Collects the outcome of one full speed test: server, ping statistics and one sampler per
 * direction. It turns them into display strings in Mbps with two decimals. SpeedTestTask creates
 * it, replaces the samplers with the transfer results and sets the status.
 */
package app.net.conn;

import app.ping.task.PingResult;
import app.speedtest.model.SpeedServer;
import app.task.TaskResult;

public class SpeedReport extends TaskResult {
    private float avgSpeed = 0.0f;
    private SpeedSampler downStats;
    private String label = "";
    private PingResult pingStats = new PingResult();
    private SpeedServer server;
    private SpeedSampler upStats;

    /**
     * Both directions start with empty samplers, so the text methods still have something to read
     * when a direction never runs; true marks the download one.
     */
    public SpeedReport() {
        SpeedSampler speedSampler = new SpeedSampler(true);
        this.downStats = speedSampler;
        this.upStats = new SpeedSampler(false);
    }

    public void setAvgSpeed(float avgSpeed2) {
        this.avgSpeed = avgSpeed2;
    }

    public void setServer(SpeedServer server2) {
        this.server = server2;
    }

    public void setPingStats(PingResult pingStats2) {
        this.pingStats = pingStats2;
    }

    public void setDownStats(SpeedSampler downStats2) {
        this.downStats = downStats2;
    }

    public void setUpStats(SpeedSampler upStats2) {
        this.upStats = upStats2;
    }

    @Override
    public String getStatusName() {
        // A non-empty base name, such as a status message, takes priority over the speed.
        String result = super.getStatusName();
        if (!result.isEmpty()) {
            return result;
        }
        // e.g. a trimmed average of 95.126 gives "95.13Mbps".
        return String.format("%.2f", new Object[]{Float.valueOf(this.downStats.getTrimmedAverage())}) + "Mbps";
    }

    @Override
    public String getStatusText() {
        String result = super.getStatusText();
        if (!result.isEmpty()) {
            // The server hostname is put in front of the base text here, so server must already be
            // set.
            return " 服务器:" + this.server.hostname + "\n" + result;
        }
        // The label branch reports only once: the label is cleared, so the next call falls through
        // to the full summary.
        if (!this.label.equals("")) {
            setAvgSpeed(this.downStats.getTrimmedAverage());
            String summary = result + " 下载名称:" + this.label + "\n"
                    + "平均速率:" + getAvgSpeed() + "Mbps\n";
            this.label = "";
            return summary;
        }
        // Jitter is printed unformatted, while delay and both speeds are rounded to two decimals.
        return result + "服务器:" + this.server.hostname + "\n"
                + "PING时延:" + String.format("%.2f", this.pingStats.getAvgDelay()) + "ms\n"
                + "抖动时延:" + this.pingStats.getJitter() + "ms\n"
                + "下行速率:" + String.format("%.2f", this.downStats.getTrimmedAverage()) + "Mbps\n"
                + "上行速率:" + String.format("%.2f", this.upStats.getTrimmedAverage()) + "Mbps";
    }

    @Override
    public String getErrorText() {
        int status = getStatus();
        if (status != 0) {
            // Any non-zero status marks the hostname with "(无效)".
            return this.server.hostname + "(无效)";
        }
        return this.server.hostname;
    }

    @Override
    public int getType() {
        return 5;
    }

    public float getAvgSpeed() {
        return this.avgSpeed;
    }

    public SpeedSampler getDownStats() {
        return this.downStats;
    }

    public PingResult getPingStats() {
        return this.pingStats;
    }

    public SpeedServer getServer() {
        return this.server;
    }

    public SpeedSampler getUpStats() {
        return this.upStats;
    }
}
