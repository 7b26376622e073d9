package app.drive;

/**
 * Thrown by connect when the provider rewrote the account's stored token; the caller saves the
 * account again.
 */
public class AuthRequiredException extends Exception {
}
