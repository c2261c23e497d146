/*
 * Gives every authentication request routed here the same stored user and password, whatever host
 * or scheme asks.
 */
package code;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers proxy authentication requests with the configured user and password.
 */
public class ProxyAuthenticator extends Authenticator {

    private String user;
    private String password;

    public ProxyAuthenticator(String user, String password) {
        this.user = user;
        this.password = password;
    }

    protected PasswordAuthentication getPasswordAuthentication() {
        // The password must not be null, since it is converted afresh on each request.
        return new PasswordAuthentication(user, password.toCharArray());
    }
}
