package app.tasks;

/**
 * {@link CompletionListener} implementation that ignores (does nothing with) the
 * {@link ConnectTask} result.
 */
public final class NoOpCompletionListener implements CompletionListener {

    public Object value;

    /**
     * The executor and listener arguments are accepted but not stored.
     */
    public NoOpCompletionListener(DirectExecutor executor, MultiTypeHolder listener) {}

    @Override
    public void onComplete(ConnectTask task) {
        // Only fails on a null task.
        task.getClass();
    }
}
