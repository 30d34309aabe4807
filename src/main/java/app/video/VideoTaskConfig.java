/*
 * Holds the settings of one video test: URL, name, carrier id, line type, a QoS level defaulting
 * to 3, and a 10000 ms play timeout that has no setter. VideoTestTask copies these into its result
 * and player settings. onKpisReport falls back to qosLevel, carrierId and lineType when the player
 * reports zero for the matching values.
 */
package app.video;

import app.task.TaskRequest;

public class VideoTaskConfig extends TaskRequest {
    private String url = "";
    private String name = "";
    private int timeoutMs = 10000;
    private int carrierId = 0;
    private int lineType = 0;
    private int qosLevel = 3;

    public void setCarrierId(int carrierId) {
        this.carrierId = carrierId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLineType(int lineType) {
        this.lineType = lineType;
    }

    public int getTimeoutMs() {
        return this.timeoutMs;
    }

    public void setQosLevel(int qosLevel) {
        this.qosLevel = qosLevel;
    }

    public String getUrl() {
        return this.url;
    }

    public int getCarrierId() {
        return this.carrierId;
    }

    public int getLineType() {
        return this.lineType;
    }

    public int getQosLevel() {
        return this.qosLevel;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
