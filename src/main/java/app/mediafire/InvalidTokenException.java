package app.mediafire;

/**
 * The sign-in was refused (HTTP 401): the e-mail or password is wrong.
 */
public final class InvalidTokenException extends RuntimeException {
}
