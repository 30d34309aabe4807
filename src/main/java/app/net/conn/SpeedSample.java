package app.net.conn;

import app.task.TaskProgress;

/**
 * One tick's speed reading. The byte count passed in is not kept; only the speed and the warm-up
 * flag are stored.
 */
public class SpeedSample extends TaskProgress {
    private boolean preheat;
    private float value;

    public SpeedSample(float value2, long total_bytes, boolean preheat2) {
        this.value = 0.0f;
        this.preheat = false;
        this.value = value2;
        this.preheat = preheat2;
    }

    public float getValue() {
        return this.value;
    }

    public boolean isPreheat() {
        return this.preheat;
    }
}
