/*
 * Serializable holder for one progress number; PageLoadTask widens its int progress into it before
 * posting.
 */
package app.task;

import java.io.Serializable;

public class TaskProgress implements Serializable {
    private long progressValue = 0;

    public long getProgressValue() {
        return progressValue;
    }

    public void setProgressValue(long progressValue) {
        this.progressValue = progressValue;
    }

}
