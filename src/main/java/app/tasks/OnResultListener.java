package app.tasks;

/**
 * Receives a finished ConnectTask, whether it succeeded or failed.
 */
public interface OnResultListener {
    /**
     * Called when the {@link ConnectTask} is complete.
     *
     * @param task the completed task
     */
    void onComplete(final ConnectTask task);
}
