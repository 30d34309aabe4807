/*
 * Holds one record as a string map keyed by column name. The result constructor fills the columns
 * every test shares, then calls the fillDetails overload matching the result's runtime class;
 * every overload here is empty, so a subclass adds detail by overriding one. getValue strips a
 * fixed suffix from whatever it returns.
 */
package app.collect.history;

import app.dns.DnsResult;
import app.net.conn.SpeedReport;
import app.net.conn.SpeedSampler;
import app.pageload.PageResult;
import app.ping.summary.PingSummary;
import app.ping.task.PingResult;
import app.speed.game.GameResult;
import app.task.TaskResult;
import app.task.TaskTypeNames;
import app.traceroute.TracerouteResult;
import app.video.SpeedTestResult;

import java.util.HashMap;
import java.util.Map;

public abstract class RecordBase {
    private Map<String, String> values = new HashMap<>();


    public RecordBase() {
    }

    public RecordBase(TaskResult result) {
        putValue("testTime", result.getTimeText());
        putValue("testType", TaskTypeNames.getLabelByCode(result.getType()));
        // testMode gets one of two fixed labels, the second when isSuccess() is true.
        String testMode = "手动";
        if (result.isSuccess()) {
            testMode = "自动";
        }
        putValue("testMode", testMode);
        putValue("netClass", result.getDescription());
        // The casts pick the overload at compile time, which a subclass override then receives; a
        // result of none of the listed classes gets no detail call.
        if (result instanceof SpeedReport) {
            SpeedReport record = (SpeedReport) result;
            fillDetails(record);
        } else if (result instanceof PageResult) {
            PageResult record = (PageResult) result;
            fillDetails(record);
        } else if (result instanceof SpeedTestResult) {
            SpeedTestResult record = (SpeedTestResult) result;
            fillDetails(record);
        } else if (result instanceof GameResult) {
            GameResult record = (GameResult) result;
            fillDetails(record);
        } else if (result instanceof SpeedSampler) {
            SpeedSampler record = (SpeedSampler) result;
            fillDetails(record);
        } else if (result instanceof PingResult) {
            PingResult record = (PingResult) result;
            fillDetails(record);
        } else if (result instanceof DnsResult) {
            DnsResult record = (DnsResult) result;
            fillDetails(record);
        } else if (result instanceof TracerouteResult) {
            TracerouteResult record = (TracerouteResult) result;
            fillDetails(record);
        } else if (result instanceof PingSummary) {
            PingSummary record = (PingSummary) result;
            fillDetails(record);
        }
    }

    public void fillDetails(SpeedReport v) {

    }

    public void fillDetails(PageResult v) {

    }

    public void fillDetails(GameResult v) {

    }

    public void fillDetails(SpeedTestResult v) {

    }

    public void fillDetails(PingResult v) {

    }

    public void fillDetails(DnsResult v) {

    }

    public void fillDetails(SpeedSampler v) {

    }

    public void fillDetails(TracerouteResult v) {

    }

    public void fillDetails(PingSummary v) {

    }

    /**
     * A null value is stored as null and later reads as the default in getValue.
     */
    public void putValue(String key, String value) {
        this.values.put(key, value);
    }

    /**
     * Every occurrence of _TOP50 is removed on read only, so a stored Speed_TOP50 returns Speed
     * while the map keeps the original.
     */
    public String getValue(String key, String defaultValue) {
        String value = this.values.get(key);
        if (value != null) {
            return value.replace("_TOP50", "");
        }
        return defaultValue;
    }
}
