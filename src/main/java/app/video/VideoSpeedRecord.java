package app.video;

import app.task.TaskProgress;

import java.io.Serializable;

/**
 * Only speed is kept. setPlayQos, setRebufferCount, setRebufferMs and setInitBufferMs discard
 * their values.
 */
public class VideoSpeedRecord extends TaskProgress implements Serializable {
    private float speed = 0.0f;

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setPlayQos(int i) {
    }

    public float getSpeed() {
        return this.speed;
    }

    public void setRebufferCount(int i) {
    }

    public void setRebufferMs(int i) {
    }

    public void setInitBufferMs(int i) {
    }
}
