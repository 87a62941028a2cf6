package nl.ixvodex.util;

/**
 * A JDBC URL with the credentials to use with it, kept apart from the URL.
 */
public class UrlUserPassword {
    private final String url;
    private final UserPassword userPassword;
    private final String user;

    /**
     * A URL without credentials.
     */
    public UrlUserPassword(String url) {
        this(url, null, null);
    }

    private UrlUserPassword(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.userPassword = new UserPassword(user, password);
    }

    public static UrlUserPassword create(String url) {
        return new UrlUserPassword(url);
    }

    /**
     * password may be null.
     */
    public static UrlUserPassword create(String url, String user, String password) {
        return new UrlUserPassword(url, user, password);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Never null, also without credentials.
     */
    public UserPassword getUserPassword() {
        return userPassword;
    }

    /**
     * The user name, which labels the login in messages, or the URL when there is none.
     */
    public String getLabelOrUrl() {
        return user != null ? user : url;
    }
}
