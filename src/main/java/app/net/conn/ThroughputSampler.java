/*
 * Measures throughput on a timer. At each interval it asks the listener for the bytes moved,
 * converts them to Mbps and passes each reading to the listener. The first preheat_count ticks are
 * reported as preheat and the next sampler_count ticks as samples, and then it signals onFinished.
 * Every callback runs on the Timer's own thread, not the caller's.
 */
package app.net.conn;

import app.device.info.SpeedFormatter;
import app.net.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class ThroughputSampler {

    public static interface SampleListener {
        void onPreheat(SpeedSample sample);

        void onFinished();

        void onSample(SpeedSample sample);

        long getBytesRead();
    }

    private int preheat_count = 4;
    private int sampler_index = 0;
    private int sampler_count = 0;
    private int sampler_time = 500;
    private long lastBytes;

    SampleListener listener = null;
    private Timer timer;
    private long sampler_total_bytes;

    /**
     * The first assignments are overwritten by the argument values below; the Timer is created
     * once here, and a cancelled java.util.Timer rejects new schedules, so each instance runs only
     * once.
     */
    public ThroughputSampler(int sampler_count, int sampler_time, int preheat_count, SampleListener listener) {
        this.sampler_count = 0;
        this.sampler_time = 500;
        this.listener = null;
        this.lastBytes = 0;
        this.sampler_total_bytes = 0;
        this.timer = new Timer();
        this.sampler_count = sampler_count;
        this.sampler_time = sampler_time;
        this.listener = listener;
        this.preheat_count = preheat_count;
    }

    public void start() {
        // The first tick fires one interval after start, then at every interval.
        this.timer.schedule(new SampleTask(), (long) this.sampler_time, (long) this.sampler_time);
    }

    public void stop() {
        this.timer.cancel();
    }

    class SampleTask extends TimerTask {
        SampleTask() {
        }

        @Override
        public void run() {
            float speed;
            ThroughputSampler.this.sampler_index++;
            // With 16 samples and 4 preheat ticks, ticks 1–4 are preheat, ticks 5–20 are samples,
            // and onFinished fires on tick 20 and again on every later tick until stop.
            if (ThroughputSampler.this.sampler_index <= ThroughputSampler.this.sampler_count + ThroughputSampler.this.preheat_count) {
                long total_bytes = ThroughputSampler.this.listener.getBytesRead();
                // Average over the previous and current interval once a previous reading exists
                if (ThroughputSampler.this.lastBytes > 0) {
                    // Each reading counts as one interval's bytes, so two readings span twice the
                    // time, e.g. 500000 + 700000 bytes over 1000 ms; a reading of zero makes the
                    // next tick use a single interval.
                    speed = SpeedFormatter.calcSpeedMbps(ThroughputSampler.this.lastBytes + total_bytes, ThroughputSampler.this.sampler_time * 2);
                } else {
                    speed = SpeedFormatter.calcSpeedMbps(total_bytes, ThroughputSampler.this.sampler_time);
                }
                ThroughputSampler.this.lastBytes = total_bytes;
                ThroughputSampler.this.sampler_total_bytes += total_bytes;
                if (ThroughputSampler.this.sampler_index <= ThroughputSampler.this.preheat_count) {
                    Logger.info("Sampler", "preheat " + ThroughputSampler.this.sampler_index + " " + speed);
                    ThroughputSampler.this.listener.onPreheat(new SpeedSample(speed, total_bytes, true));
                    return;
                }
                Logger.info("Sampler", (ThroughputSampler.this.sampler_index - ThroughputSampler.this.preheat_count) + " " + speed);
                ThroughputSampler.this.listener.onSample(new SpeedSample(speed, total_bytes, false));
                if (ThroughputSampler.this.sampler_index < ThroughputSampler.this.sampler_count + ThroughputSampler.this.preheat_count) {
                    return;
                }
            }
            ThroughputSampler.this.listener.onFinished();
        }
    }
}
