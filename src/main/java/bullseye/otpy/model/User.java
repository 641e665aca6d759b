/*
 * Holds a username and password set by callers; the class exposes no getters.
 */
package bullseye.otpy.model;

/**
 * The user who logs in.
 */
public class User {

    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
