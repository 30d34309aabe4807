package app.task;

import java.io.Serializable;

public abstract class TaskRequest implements Serializable {
    /**
     * This is separate from any name a subclass declares. PageRequest keeps its own name behind
     * getName/setName.
     */
    private String  name    = "";
    private boolean enabled = false;

    public String getName2() {
        return name;
    }

    public void setName2(String name) {
        this.name = name;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
