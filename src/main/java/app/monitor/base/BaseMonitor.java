package app.monitor.base;

import java.util.Observable;

/**
 * Children report through Observable. NetworkMonitor calls start and stop as a pair.
 */
public abstract class BaseMonitor extends Observable {
    public abstract void start();

    public abstract void stop();
}
