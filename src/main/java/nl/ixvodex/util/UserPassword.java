package nl.ixvodex.util;

import java.util.Properties;

/**
 * A user name and password; either may be null.
 */
public class UserPassword {
    private final String user;
    private final String password;

    public UserPassword(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Sets the JDBC properties "user" and "password", leaving out the null ones.
     */
    public void addTo(Properties properties) {
        if (user != null) properties.setProperty("user", user);
        if (password != null) properties.setProperty("password", password);
    }
}
