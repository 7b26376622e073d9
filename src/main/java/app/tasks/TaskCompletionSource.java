/*
 * Marks the wrapped ConnectTask complete with a result or an exception, then flushes its listener
 * queue. The try methods return false when the task is already complete, while setResult relies on
 * task.checkNotComplete. State is written under task.lock and the flush runs after that lock is
 * released.
 */
package app.tasks;

import common.Preconditions;

public final class TaskCompletionSource {

    public final ConnectTask task = new ConnectTask();

    public boolean trySetResult(Object result) {
        ConnectTask task = this.task;
        synchronized (task.lock) {
            if (task.complete) {
                return false;
            }
            task.complete = true;
            task.result = result;
        }
        task.listenerQueue.flush(task);
        return true;
    }

    public boolean trySetException(Exception exception) {
        ConnectTask task = this.task;
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (task.lock) {
            if (task.complete) {
                return false;
            }
            task.complete = true;
            task.exception = exception;
        }
        task.listenerQueue.flush(task);
        return true;
    }

    public void setResult(Object result) {
        ConnectTask task = this.task;
        synchronized (task.lock) {
            task.checkNotComplete();
            task.complete = true;
            task.result = result;
        }
        task.listenerQueue.flush(task);
    }
}
