/*
 * Unchecked IllegalStateException wrapping a message and cause; DEFAULT_CODE is 0.
 */
package app.tasks;

public final class TaskException extends IllegalStateException {

    public static final int DEFAULT_CODE = 0;

    public TaskException(String message, Throwable cause) {
        super(message, cause);
    }
}
