package app.task;

public interface Task {

    public TaskResult getResult();

    /**
     * In BaseTask this blocks until doWork returns, and getResult stays null until then.
     */
    public void call();

    public void cancel(int reason);
}
