/*
 * Shared executors: DIRECT_EXECUTOR runs commands inline, MAIN_THREAD posts them to the main
 * looper.
 */
package app.tasks;

public abstract class TaskExecutors {

    public static final DirectExecutor DIRECT_EXECUTOR = new DirectExecutor();
    public static final HandlerExecutor MAIN_THREAD = new HandlerExecutor();
}
