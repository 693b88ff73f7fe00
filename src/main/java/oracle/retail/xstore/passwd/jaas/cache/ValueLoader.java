package oracle.retail.xstore.passwd.jaas.cache;

import javax.security.auth.login.LoginException;

/**
 * Specification of a operation which loads a user's principal from a username password combination.
 *
 * @param <T> the type of the loaded value
 */
@FunctionalInterface
public interface ValueLoader<T> {
    /**
     * Load the {@code T} of a given {@code argUsername} and {@code argPassword}.
     *
     * @param argUsername
     *            the name of the potential user
     * @param argPassword
     *            the password of the potential user
     * @throws LoginException
     *             to indicate a system failure of some sort.
     * @return the user's principal or {@code null} if the {@code argUsername}
     *         {@code argPassword} combination was invalid.
     */
    T load(String argUsername, char [] argPassword)
            throws LoginException;
}
