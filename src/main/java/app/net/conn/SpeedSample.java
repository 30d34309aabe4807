package app.net.conn;

import app.task.TaskProgress;

/**
 * One tick's speed reading. The byte count passed in is not kept; only the speed and the warm-up
 * flag are stored.
 */
public class SpeedSample extends TaskProgress {
    private boolean preheat;
    private float value;

    public SpeedSample(float value, long total_bytes, boolean preheat) {
        this.value = value;
        this.preheat = preheat;
    }

    public float getValue() {
        return this.value;
    }

    public boolean isPreheat() {
        return this.preheat;
    }
}
