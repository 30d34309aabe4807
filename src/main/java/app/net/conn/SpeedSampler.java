/*
 * Collects speed samples, keeping the largest value seen as each one arrives, and reduces them to
 * one figure by averaging the top of the sorted list; the task type it reports is 0.
 */
package app.net.conn;

import app.task.TaskResult;

import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class SpeedSampler extends TaskResult {
    private float m_peak = Float.MIN_VALUE;
    private List<Float> m_samples = new ArrayList<Float>();

    public SpeedSampler(boolean download) {
    }

    public void addSample(float f) {
        if (this.m_peak < f) {
            this.m_peak = f;
        }
        this.m_samples.add(Float.valueOf(f));
    }

    @Override
    public int getType() {
        return 0;
    }

    // average of the highest samples
    public float getTrimmedAverage() {
        float sum;
        int i;
        if (this.m_samples.isEmpty()) {
            return 0.0f;
        }
        List<Float> tmp = new ArrayList<>();
        tmp.addAll(this.m_samples);
        tmp.sort((o1, o2) -> o1.compareTo(o2));

        // On Android 15 and later every sample is averaged; earlier releases use at most the three
        // largest. Samples 1, 5, 3, 8 sort to 1, 3, 5, 8 and give (3+5+8)/3 = 5.33, or 17/4 = 4.25
        // with all of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            sum = 0.0f;
            i = tmp.size();
        } else {
            sum = 0.0f;
            i = Math.min(3, tmp.size());
        }
        for (int start = tmp.size() - i; start < tmp.size(); start++) {
            sum += tmp.get(start);
        }
        return sum / i;
    }

    public float getPeak() {
        return this.m_peak;
    }
}
