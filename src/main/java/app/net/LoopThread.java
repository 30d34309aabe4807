/*
 * Runs a subclass's doWork() over and over on one background thread until it returns false or
 * stop() is called. start() resets the flags, calls onStart() and then launches the worker, which
 * holds running true while it loops. stop() sets stopRequested, calls onStopping(), joins the
 * worker and then calls onStopped(). The volatile flags are the state shared between the caller's
 * thread and the worker.
 */
package app.net;

public abstract class LoopThread {
    protected Thread thread = null;
    /**
     * Written only by the worker thread: true from entry to exit of its run loop.
     */
    protected volatile boolean running = false;
    protected volatile boolean stopRequested = false;

    private String tag = null;
    protected boolean throttle = false;

    protected LoopThread(String tag) {
        this.tag = tag;
        this.throttle = true;
    }

    /**
     * Return false to end the loop; stopRequested is checked before each call, so a call already
     * in progress finishes before a stop takes effect.
     */
    protected abstract boolean doWork();

    protected void onStart() {
    }

    protected void onStopping() {
    }

    protected void onStopped() {
    }

    /**
     * The 1 ms pause gives the worker a chance to set running before start() returns, because
     * stop() does nothing while running is still false.
     */
    public void start() {
        Logger.info(tag, "start");
        thread = null;
        running = false;
        stopRequested = false;
        onStart();
        thread = new Thread(new WorkerRunnable());
        thread.start();
        TimeUtil.sleep(1);
    }

    public void stop() {
        // Also returns here if the worker has already left its loop on its own.
        if (!running) {
            return;
        }
        Logger.info(tag, "stop");
        stopRequested = true;
        onStopping();
        // Checked again because the worker may have exited after stopRequested was set.
        if (running) {
            try {
                thread.join(); //具体实现子类中，可以在 onStopping() 中加入自定义处理，然后这里阻塞等待死亡
            } catch (Exception e) {
                Logger.exception(tag, e);
            }
        }
        onStopped();
        Logger.info(tag, "stopped");
    }

    class WorkerRunnable implements Runnable {
        @Override
        public void run() {
            running = true;
            Logger.info(tag, "ThreadWorker thread...");
            while (true) {
                if (stopRequested) {
                    Logger.info(tag, "cancel break");
                    break;
                }
                if (!doWork()) {
                    break;
                }
				// The constructor sets throttle to true; a subclass may clear it to loop without
				// the 10 ms pause.
				if (throttle)
					TimeUtil.sleep(10);
            }
            Logger.info(tag, "ThreadWorker thread exit");
            running = false;
        }
    }
}
