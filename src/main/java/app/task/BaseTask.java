/*
 * Runs a task's doWork on the thread that calls call and relays start, progress and end to a
 * TaskListener on the main thread through one shared Handler. Subclasses write result early so a
 * failure or cancel can still mark it, and poll cancelled, since cancel only sets flags and calls
 * onCancel.
 */
package app.task;

import android.os.Handler;
import android.os.Looper;

import app.net.Logger;
import app.speedtest.model.ErrorMessages;

public abstract class BaseTask<O extends TaskRequest, P extends TaskProgress, R extends TaskResult>
        implements Task {

    /**
     * Volatile so a cancel from another thread is seen by a polling doWork.
     */
    protected volatile boolean cancelled = false;
    protected int     cancelCode = 0;

    /**
     * Static and bound to the main looper, so every task's callbacks run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected TaskListener<O, P, R> listener;
    protected O                    param;
    /**
     * Subclasses may assign it inside doWork; call replaces it with doWork's return value.
     */
    protected R                    result = null;

    public BaseTask(O aParam) {
        param = aParam;
    }

    @Override
    public R getResult() {
        return result;
    }

    public abstract R doWork(O aParam);

    @Override
    public void cancel(int reason) {
        // Flags are set before onCancel, so an override already sees cancelled as true.
        this.cancelled = true;
        this.cancelCode = reason;
        String msg = ErrorMessages.getMessage(reason);
        Logger.info("BaseTask", "do_cancel code=" + reason + "(" + msg + ")");
        onCancel(reason);
    }

    protected void onCancel(int reason) {

    }

    protected final void publishProgress(P aProgress) {
        mainHandler.post(new ProgressHandler(aProgress));
    }

    public void setListener(TaskListener<O, P, R> aListener) {
        this.listener = aListener;
    }

    @Override
    public void call() {
        try {
            Logger.info("BaseTask", "call start");
            // Only queued, so the listener's onStart can run while doWork is already working.
            mainHandler.post(new StartHandler());
            // If doWork throws, the exception is logged and onEnd still comes, with the result
            // doWork was filling marked 999.
            result = doWork(param);
            mainHandler.post(new ResultHandler(result));
            Logger.info("BaseTask",
                    "call end. status=" + result.getStatus() + " desc=" + result.getStatusLabel());
        } catch (Exception e) {
            Logger.exception("BaseTask_call", e);
            // If the subclass never assigned result, onEnd receives null.
            if (result != null) {
                result.setStatus(999);
            }
            mainHandler.post(new ResultHandler(result));
        }
    }

    private class ProgressHandler implements Runnable {
        P progress;

        ProgressHandler(P data) {
            progress = data;
        }

        @Override
        public void run() {
            // A null progress is dropped without calling the listener.
            if (progress == null) {
                return;
            }
            try {
                // The listener is read when the Runnable runs, not when it was posted; its
                // exceptions are logged and kept off the main loop.
                if (listener != null) {
                    listener.onProgress(progress);
                }
            } catch (Exception e) {
                Logger.exception("BaseTask_ProgressUpdateHandle", e);
            }
        }
    }

    private class StartHandler implements Runnable {
        @Override
        public void run() {
            try {
                if (listener != null) {
                    listener.onStart(param);
                }
            } catch (Exception e) {
                Logger.exception("BaseTask_StartHandle", e);
            }
        }
    }

    private class ResultHandler implements Runnable {

        /**
         * Captures the result at posting time, shadowing the outer field.
         */
        R result;

        ResultHandler(R aResult) {
            result = aResult;
        }

        @Override
        public void run() {
            try {
                if (listener != null) {
                    listener.onEnd(result);
                }
            } catch (Exception e) {
                Logger.exception("BaseTask_EndHandle", e);
            }
        }
    }

}
