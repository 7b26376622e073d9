/*
 * Checked exception holding a cookie list and token beside its message, which becomes "message:
 * detail" when detail is not null.
 */
package app.mediafire;

import java.util.ArrayList;
import java.util.List;

public final class SessionException extends Exception {
    public final String token;
    public final List cookies;

    public SessionException(final ArrayList cookies, final String token, final String message, final String detail) {
        super(detail != null ? message + ": " + detail : message);
        this.cookies = cookies;
        this.token = token;
    }
}
