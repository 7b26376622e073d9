/*
 * Plain holder of one stored account's fields, read and written directly.
 */
package accounts;

public final class CloudAccount {

    public String key;

    public String title;

    public String server;

    public int providerType;

    public String user;

    public String password;
}
