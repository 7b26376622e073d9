/*
 * Executor whose dispatch depends on mode: 0 posts to a MainThreadHandler, 1 wraps each command in
 * WrappedRunnable(1, command) and hands it to another Executor, and any other mode posts to a
 * plain Handler.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import concurrent.WrappedRunnable;

import handler.MainThreadHandler;

import java.util.concurrent.Executor;

/**
 * Executor that posts tasks to a handler, by default one on the main thread, or hands them to another executor.
 */
public final class HandlerExecutor implements Executor {
    public final int mode;
    public final Object delegate;

    public HandlerExecutor(int mode, Object delegate) {
        this.mode = mode;
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable command) {
        switch (this.mode) {
            case 0:
                ((MainThreadHandler) this.delegate).post(command);
                break;
            case 1:
                WrappedRunnable wrapCommand = new WrappedRunnable(1, command);
                ((Executor) this.delegate).execute(wrapCommand);
                break;
            default:
                ((Handler) this.delegate).post(command);
                break;
        }
    }

    /**
     * The default instance binds mode 0 to a handler on the main looper, so commands run on the
     * main thread.
     */
    public HandlerExecutor() {
        this.mode = 0;
        MainThreadHandler mainHandler = new MainThreadHandler(Looper.getMainLooper());
        Looper.getMainLooper();
        this.delegate = mainHandler;
    }
}
