package app.monitor.base;

import android.os.Handler;
import android.os.Looper;

import java.util.Observable;

/**
 * Children report through Observable. NetworkMonitor calls start3 and stop as a pair.
 */
public abstract class BaseMonitor extends Observable {
    static {
        new Handler(Looper.getMainLooper());
    }

    public abstract void start3();

    public abstract void stop();
}
