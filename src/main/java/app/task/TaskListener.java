/*
 * Callbacks BaseTask posts to the main thread: start, progress, end.
 */
package app.task;

public interface TaskListener<O extends TaskRequest, P extends TaskProgress, R extends TaskResult> {

    public void onStart(O param);

    public void onProgress(P progress);

    public void onEnd(R result);

}
