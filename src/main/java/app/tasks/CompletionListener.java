/*
 * Callback that receives a ConnectTask; ForwardingCompletionListener implements it to dispatch by
 * mode.
 */
package app.tasks;

public interface CompletionListener {
    void onComplete(ConnectTask task);
}
