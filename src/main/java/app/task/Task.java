package app.task;

public interface Task {

    public TaskResult getResult();

    /**
     * In BaseTask this blocks until doWork returns; getResult is the finished result only then.
     */
    public void call();

    public void cancel(int reason);
}
