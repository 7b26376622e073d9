package app.drive;

/**
 * The provider refreshed the account's token during connect; the caller saves the account.
 */
public class TokenRefreshedException extends AuthRequiredException {
}
