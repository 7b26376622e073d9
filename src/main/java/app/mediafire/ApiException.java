/*
 * Checked exception carrying a service error code and its description as two public fields.
 */
package app.mediafire;

public final class ApiException extends Exception {
    public final String code;
    public final String description;

    public ApiException(final String code, final String description) {
        this.code = code;
        this.description = description;
    }
}
