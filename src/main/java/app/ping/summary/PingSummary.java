/*
 * Builds a combined text summary from three sub-results that the constructor creates: a network
 * speed report, a page load result and a video speed result. getStatusText gives the parent's text
 * when it is non-empty. Otherwise it writes one line each for the ping average, download and
 * upload speed, first-packet delay and video score.
 */
package app.ping.summary;

import app.net.conn.SpeedReport;
import app.pageload.PageResult;
import app.task.TaskResult;
import app.video.SpeedTestResult;

public class PingSummary extends TaskResult {

    @Override
    public String getStatusName() {
        return super.getStatusName();
    }

    @Override
    public String getErrorText() {
        return super.getErrorText();
    }

    @Override
    public int getType() {
        return 18;
    }

    private SpeedReport netTest;
    private PageResult firstPacketTest;
    private SpeedTestResult videoTest;

    public PingSummary() {
        this.netTest = new SpeedReport();
        this.firstPacketTest = new PageResult();
        this.videoTest = new SpeedTestResult();
    }

    @Override
    public String getStatusText() {
        String res = super.getStatusText();
        // A non-empty parent status replaces the whole metric summary.
        if (!res.isEmpty()) {
            return res;
        }
        res += "PING时延:" + String.format("%.2f", netTest.getPingStats().getAvgDelay()) + "ms\n";
        // Speeds print as trimmed average then peak, e.g. "下行测试:95.20/110.00Mbps".
        res += "下行测试:" + String.format("%.2f", netTest.getDownStats().getTrimmedAverage()) + "/" + String.format("%.2f", netTest.getDownStats().getPeak()) + "Mbps\n";
        res += "上行测试:" + String.format("%.2f", netTest.getUpStats().getTrimmedAverage()) + "/" + String.format("%.2f", netTest.getUpStats().getPeak()) + "Mbps\n";
        res += "首包时延:" + firstPacketTest.getLoadCompleteDelay() + "ms\n";
        res += "视频速率:" + String.format("%.2f", videoTest.getQualityScore());
        return res;
    }
}
