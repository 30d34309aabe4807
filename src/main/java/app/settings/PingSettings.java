package app.settings;

public class PingSettings {

    private Boolean enabled = false;

    private Boolean running = false;
    private Integer rangeStart = 0;
    private Integer rangeEnd = 0;

    public PingSettings() {
        this.enabled = false;
        this.running = false;
        this.rangeStart = 0;
        this.rangeEnd = 0;
    }

    public Boolean getRunning() {
        return running;
    }

    public void onRunningChanged(Boolean newVal) {
    }

    // Expects "start,end"; any other shape leaves the range unchanged. Both parts are parsed
    // before either end is set, so a part that is not a number throws with the range unchanged.
    public void parseRange(String rangeStr) {
        String[] parts = rangeStr.split(",");
        if (parts.length == 2) {
            Integer start = Integer.valueOf(parts[0]);
            this.rangeEnd = Integer.valueOf(parts[1]);
            this.rangeStart = start;
        }
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void onEnabledChanged(Boolean newVal) {
    }

    public Integer getRangeStart() {
        return rangeStart;
    }

    public void setRunning(Boolean running) {
        this.running = running;
    }

    public Integer getRangeEnd() {
        return rangeEnd;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
