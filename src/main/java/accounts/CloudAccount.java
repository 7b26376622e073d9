package accounts;

public final class CloudAccount {

    public String key;

    public String title;

    public String summary;

    public int providerType;

    public String host;

    public String root;
}
