package app.task;

import java.io.Serializable;

public abstract class TaskRequest implements Serializable {
    /**
     * A short text the item carries beside its name: a page's result summary, a game's server
     * type.
     */
    private String  summary = "";
    private boolean enabled = false;

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
