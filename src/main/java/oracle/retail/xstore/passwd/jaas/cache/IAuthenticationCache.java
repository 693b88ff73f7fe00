package oracle.retail.xstore.passwd.jaas.cache;

import javax.security.auth.login.LoginException;

/**
 * An authentication cache maps username/password combinations to the values
 * loaded for them, so that repeated authentications need not go to the
 * backing store again.
 *
 */
public interface IAuthenticationCache<T> {
    /**
     * See if the collection contains the argument username and password.
     * Also calls the loader in the event of a miss.
     * 
     * @param argUsername
     *            the username
     * @param argPassword
     *            the password
     * @param argLoader
     *            the loader used on a miss
     * @return the cached or loaded value, or {@code null} if none was loaded
     * @throws LoginException
     */
    T get(String argUsername,
            char [] argPassword,
            ValueLoader<T> argLoader)
                    throws LoginException;
}
