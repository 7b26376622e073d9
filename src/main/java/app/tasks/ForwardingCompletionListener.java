/*
 * Routes a completed ConnectTask to a stored listener through an executor by wrapping it in an
 * ExecutionTask. Mode 0 reacts only to unsuccessful tasks and mode 1 only to successful ones, both
 * releasing a MultiTypeHolder latch through kinds 1 and 2. The OnResultListener constructor sets
 * mode 2, which forwards every task through kind 0. A null listener is checked under lock before
 * scheduling, and the ExecutionTask checks again under the same lock when it runs.
 */
package app.tasks;

import java.util.concurrent.Executor;

public final class ForwardingCompletionListener implements CompletionListener {
    public final int mode;
    public final Object lock;
    public final Executor executor;
    public final Object listener;

    public ForwardingCompletionListener(DirectExecutor executor, MultiTypeHolder listener, int mode) {
        this.mode = mode;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    public ForwardingCompletionListener(Executor executor, OnResultListener listener) {
        this.mode = 2;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onComplete(ConnectTask task) {
        switch (this.mode) {
            case 0:
                dispatchFailure(task);
                return;
            case 1:
                dispatchSuccess(task);
                return;
            default:
                // The lock is released before execute, so the executor call itself never runs
                // while holding it; ExecutionTask reacquires it when it runs.
                synchronized (this.lock) {
                    OnResultListener onResultListener = (OnResultListener) this.listener;
                    if (onResultListener == null) {
                        return;
                    }
                }
                this.executor.execute(new ExecutionTask(0, this, task));
        }
    }

    private void dispatchFailure(ConnectTask task) {
        if (!task.isSuccessful()) {
            MultiTypeHolder multiTypeHolder;
            synchronized (this.lock) {
                multiTypeHolder = (MultiTypeHolder) this.listener;
                if (multiTypeHolder == null) {
                    return;
                }
            }
            this.executor.execute(new ExecutionTask(1, this, task));
        }
    }

    private void dispatchSuccess(ConnectTask task) {
        if (task.isSuccessful()) {
            MultiTypeHolder multiTypeHolder;
            synchronized (this.lock) {
                multiTypeHolder = (MultiTypeHolder) this.listener;
                if (multiTypeHolder == null) {
                    return;
                }
            }
            this.executor.execute(new ExecutionTask(2, this, task));
        }
    }
}
