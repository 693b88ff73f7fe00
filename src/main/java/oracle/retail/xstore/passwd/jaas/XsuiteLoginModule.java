package oracle.retail.xstore.passwd.jaas;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import oracle.retail.xstore.passwd.IPasswordVerifier;
import oracle.retail.xstore.passwd.IUserDetails;
import oracle.retail.xstore.passwd.Utils;
import oracle.retail.xstore.passwd.impl.DefaultPasswordVerifier;
import oracle.retail.xstore.passwd.jaas.cache.AuthenticationCache;
import oracle.retail.xstore.passwd.jaas.cache.IAuthenticationCache;
import oracle.retail.xstore.passwd.jaas.cache.NullAuthenticationCache;
import oracle.retail.xstore.passwd.jaas.impl.DefaultRoleProvider;

/**
 * A JAAS {@link LoginModule} implementation for use in quiet-mode to authorize
 * users by username-password combination. Standard XStore authorization subject
 * to usernames.
 * 
 */
public class XsuiteLoginModule implements LoginModule {
    /**
     * Constant for the name of the {@link IPasswordVerifier} type to use to
     * authenticate users.
     */
    public static final String OPT_PASSWORD_VERIFIER = "passwordVerifier";

    /**
     * Constant for the name of the {@link IUserPasswordProvider} type used to
     * fetch user details.
     * 
     */
    public static final String OPT_PASSWORD_PROVIDER = "passwordProvider";

    /**
     * Constant for the name of the {@link IUserRoleProvider} type which gets
     * user roles.
     */
    public static final String OPT_ROLE_PROVIDER = "roleProvider";

    /**
     * Constant for the maximum size of the in-memory authentication cache.
     * A non-positive integer indicates that no caching should be enabled.
     * I.e. All users will always have their user details fetched from the backing store.
     */
    public static final String OPT_CACHE_SIZE = "cacheSize";
    /*
     * XsuiteLoginModule cache-related
     */
    /*
     * The current collection of authentication cache instances, keyed by the
     * options map they were created for.
     */
    private static final ConcurrentMap<Map<String, ?>, IAuthenticationCache<UserInfo>> CACHES = new ConcurrentHashMap<>();

    /*
     * Fetch the existing authentication cache from CACHES for argOptions, or
     * create and register a new one. Will never return null.
     */
    private static IAuthenticationCache<UserInfo> getCache(
            final Map<String, ?> argOptions) {
        // Map equality compares content, so every module whose options map holds the same entries
        // shares one cache. Any change to the options gives a separate cache.
        IAuthenticationCache<UserInfo> cache = CACHES.get(argOptions);

        if (cache == null) {
            final Object rawCacheSize = argOptions.get(OPT_CACHE_SIZE);
            // The default is 500, and it is also used when the option is not an integer. For
            // example "100" gives a 100-entry cache, while "0" or "-1" disables caching.
            int cacheSize = 500;
            if (rawCacheSize != null) {
                try {
                    cacheSize = Integer.parseInt(rawCacheSize.toString());
                } catch (final NumberFormatException ex) {
                    /* assume the default */
                }
            }

            final IAuthenticationCache<UserInfo> newCache = cacheSize > 0 ?
                    new AuthenticationCache<UserInfo>(cacheSize) :
                    new NullAuthenticationCache<UserInfo>();
            // Racing threads may each build a cache. putIfAbsent keeps only the first one
            // registered, so every caller ends up using that same instance.
            final IAuthenticationCache<UserInfo> previous =
                    CACHES.putIfAbsent(argOptions, newCache);
            cache = (previous != null) ? previous : newCache;
        }

        return cache;
    }
    
    /*
     * JAAS SPI-related
     */

    /*
     * Flag indicating that login() succeeded.
     */
    private boolean _succeeded = false;

    /*
     * Flag indicating that commit() succeeded.
     */
    private boolean _commitSucceeded = false;

    /*
     * The user details determined by login().
     */
    private UserInfo _user;

    /*
     * The subject being authenticated.
     */
    private Subject _subject;

    /*
     * The callback that allows us to get user and password information.
     */
    private CallbackHandler _callbackHandler;

    /*
     * Runtime configuration settings.
     */
    private Map<String, ?> _options;

    /*
     * (non-Javadoc)
     * 
     * @see LoginModule#abort()
     */
    @Override
    public boolean abort() throws LoginException {
        final boolean result;

        // Returning false tells JAAS that this module has nothing to undo.
        if (!_succeeded) {
            /* Our login didn't complete - nothing to do */
            result = false;
        } else if (_succeeded && !_commitSucceeded) {
            /* login succeeded but commit did not - discard the login state */
            _succeeded = false;
            _user = null;

            result = true;
        } else {
            /* login and commit succeeded - logout now */
            logout();

            result = true;
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see LoginModule#commit()
     */
    @Override
    public boolean commit() throws LoginException {
        final boolean result;

        /*
         * If we come in here and login succeeded we will attempt to send ALL
         * the user/group information into the subject and return the status.
         */
        if (!_succeeded) {
            /*
             * checking the authentication credentials failed and there
             * shouldn't be anything to store here
             */
            result = false;
        } else {
            /*
             * The principal and roles were determined by login()
             */
            // The principal and roles are copied into the subject only here. login() alone leaves
            // the subject untouched.
            _user.setOn(_subject.getPrincipals());

            _commitSucceeded = true;
            result = true;
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see LoginModule#initialize(Subject, CallbackHandler, Map, Map)
     */
    @Override
    public void initialize(final Subject argSubject,
            final CallbackHandler argCallbackHandler,
            final Map<String, ?> argSharedState,
            final Map<String, ?> argOptions) {
        _subject = argSubject;
        _callbackHandler = argCallbackHandler;
        _options = argOptions;
    }

    /*
     * (non-Javadoc)
     * 
     * @see LoginModule#login()
     */
    @Override
    public boolean login() throws LoginException {
        // The previous outcome is reset first, so a failed retry cannot leave an earlier user
        // marked as logged in.
        _succeeded = false;
        _user = null;
        if (_callbackHandler == null) {
            throw new LoginException("Error: no CallbackHandler available");
        }

        /*
         * Construct an array of the things you expect the GUI or user to
         * provide as input.
         */
        final Callback [] callbacks = new Callback [] {
                new NameCallback("user name: "),
                new PasswordCallback("password: ", false)
        };

        /*
         * Use the callback handler to extract what we wanted.
         */
        final String username;
        final char[] password;
        try {
            _callbackHandler.handle(callbacks);

            username = ((NameCallback) callbacks[0]).getName();
            // The callback's internal copy is cleared at once. A null password becomes an empty
            // array so that hashing in the cache and the wipe in finally never get null.
            char[] pwd = ((PasswordCallback) callbacks [1]).getPassword();
            ((PasswordCallback) callbacks [1]).clearPassword();
            password = pwd == null ? new char [0] : pwd;
        } catch (final IOException ioe) {
            throw new LoginException(ioe.toString());
        } catch (final UnsupportedCallbackException uce) {
            throw new LoginException(
                    "Error: "
                            + uce.getCallback().toString()
                            + " not available to garner authentication information "
                            + "from the user");
        }

        try {
            /*
             * Check the validity of the submitted password
             */
            final IAuthenticationCache<UserInfo> cache = getCache(_options);

            // load runs only on a cache miss. Failed logins are not cached, so every wrong
            // password reaches the backing store.
            final UserInfo info = cache.get(username, password, this::load);
            if (info != null) {
                _succeeded = true;
                _user = info;

                return true;
            }
        } finally {
            // This wipe runs on success, on failure and on exceptions alike. Only the local copy
            // is wiped.
            Arrays.fill(password, ' ');
        }

        // Reached when load returns null: the user is unknown, the password is wrong, or no roles
        // came back. All of these give the same message.
        throw new FailedLoginException("Invalid username or password");
    }

    /*
     * (non-Javadoc)
     * 
     * @see LoginModule#logout()
     */
    @Override
    public boolean logout() throws LoginException {
        if (_user != null) {
            // Only this module's principal and roles are removed. Principals added by other
            // modules stay in the subject.
            _user.clearFrom(_subject.getPrincipals());
        }

        _succeeded = _commitSucceeded;
        _user = null;

        return true;
    }

    /**
     * Fetch the user details for {@code argUsername}, verify
     * {@code argPassword} against them and look up the user's roles.
     * 
     * @return the user information, or {@code null} if the user is unknown,
     *         the password is invalid or no roles were found.
     */
    private UserInfo load(
            final String argUsername,
            final char[] argPassword) throws LoginException {
        /*
         * Create, configure a UserPasswordProvider, a PasswordVerifier, and
         * a RoleProvider.
         */
        final IUserPasswordProvider userPasswordProvider =
                Utils.instantiate(
                        _options.get(OPT_PASSWORD_PROVIDER),
                        IUserPasswordProvider.class,
                        null);

        // Unlike the password provider, which has no default class, the verifier and role provider
        // fall back to default implementations.
        final IPasswordVerifier passwordVerifier =
                Utils.instantiate(
                        _options.get(OPT_PASSWORD_VERIFIER),
                        IPasswordVerifier.class,
                        DefaultPasswordVerifier.class);

        final IUserRoleProvider roleProvider =
                Utils.instantiate(
                        _options.get(OPT_ROLE_PROVIDER),
                        IUserRoleProvider.class,
                        DefaultRoleProvider.class);

        if (userPasswordProvider == null) {
            throw new LoginException("Error: no UserPasswordProvider available");
        } else if (passwordVerifier == null) {
            throw new LoginException("Error: no PasswordVerifier available");
        } else if (roleProvider == null) {
            throw new LoginException("Error: no RoleProvider available");
        }

        userPasswordProvider.initialize(_options);
        passwordVerifier.initialize(_options);

        /*
         * Fetch user and password information using the user name previously
         * given by the user.
         */
        final IUserDetails userDetails =
                userPasswordProvider.getUserPassword(argUsername);

        // Roles are looked up only after the password has been verified.
        if ((userDetails != null) &&
                (passwordVerifier.isValid(userDetails, argPassword))) {
            final String [] roles = roleProvider.getRoles(userDetails);

            // A null roles array fails the login, while an empty array succeeds with no roles.
            if (roles != null) {
                return new UserInfo(argUsername, roles);
            }
        }

        return null;
    }
}
