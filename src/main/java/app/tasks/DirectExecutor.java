package app.tasks;

import java.util.concurrent.Executor;

/**
 * Executor that runs a task directly on the calling thread.
 */
public final class DirectExecutor implements Executor {

    @Override
    public void execute(Runnable command) {
        // Runs synchronously; exceptions from the command reach the caller of execute.
        command.run();
    }
}
