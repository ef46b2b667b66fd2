/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.auth;

import java.util.List;
import java.util.Optional;

/**
 * The accounts the log-in checks against, with the remembered log-ins ("Angemeldet bleiben") of the
 * browsers, each known by the client id of its cookie.
 */
public interface UserStore {

    Optional<User> findById(String id);

    Optional<User> findByUsername(String username);

    List<User> list();

    boolean isEmpty();

    boolean verifyPassword(User user, char[] password);

    /** Sets a new password; the remembered log-ins of the account end with it. */
    void changePassword(String userId, char[] password);

    /** Creates an account; a name that is taken or not allowed, or a short password, throws. */
    User create(String username, char[] password);

    /** Deletes the account with its remembered log-ins. */
    void delete(String userId);

    /** The account that the browser with this client id stays logged in as. */
    Optional<User> rememberedLogin(String client);

    /** Keeps the browser with this client id logged in as the account. */
    void remember(String client, User user);

    /** Ends the remembered log-in of the browser with this client id. */
    void forgetRemembered(String client);
}
