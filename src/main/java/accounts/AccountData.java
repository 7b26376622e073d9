package accounts;

public final class AccountData {

    public String key;

    public String title;

    public String summary;

    public int providerType;

    public String host;

    public String root;
}
