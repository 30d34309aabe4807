/*
 * Carries the speed server chosen by ServerMatchTask, with 33 as its result type.
 */
package app.server;

import app.speedtest.model.SpeedServer;
import app.task.TaskResult;

public class ServerMatchResult extends TaskResult {
    /**
     * Null until ServerMatchTask reaches its success path.
     */
    private SpeedServer server;

    @Override
    public int getType() {
        return 33;
    }

    public void setServer(SpeedServer server) {
        this.server = server;
    }

    public SpeedServer getServer() {
        return this.server;
    }
}
