package oracle.retail.xstore.passwd.jaas.cache;

import javax.security.auth.login.LoginException;

/**
 * Null, non-caching implementation of an {@link IAuthenticationCache}.
 * 
 * @param <T> the type of the loaded value
 */
public class NullAuthenticationCache<T> implements IAuthenticationCache<T> {
    /* (non-Javadoc)
     * @see IAuthenticationCache#get(String, char[], ValueLoader)
     */
    @Override
    public T get(
            final String argUsername,
            final char[] argPassword,
            final ValueLoader<T> argLoader) throws LoginException {
        // Nothing is kept, so every call goes to the loader and the backing store. This class is
        // used when cacheSize is not positive.
        return argLoader.load(argUsername, argPassword);
    }

}
