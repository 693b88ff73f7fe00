/*
 * Drives XsuiteLoginModule through LoginContext and directly, with users read by
 * PropertiesFileUserPasswordProvider from a password file in a temporary directory. The tests
 * cover adding and removing principals, the single message for every failed login, abort after
 * commit, the cache-size option, and how UserInfo reads a principal set.
 */
package oracle.retail.xstore.passwd.jaas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.retail.xstore.passwd.jaas.impl.PropertiesFileUserPasswordProvider;

public class XsuiteLoginModuleTest {

    private static final String SHA_OF_PASSWORD = "{SHA}W6ph5Mm5Pz8GgiULbPgzG37mj9g=";

    @TempDir
    Path _dir;

    /**
     * Rewrites the same file on each call, so a later call changes the passwords that the next
     * login sees. Alice expires at 4102444800 seconds and carol at 1000000000, which has passed,
     * so carol's login fails even with the right password.
     */
    private Map<String, Object> options(String argAliceHash) throws IOException {
        Path passwds = _dir.resolve("passwds");
        Files.write(passwds, ("alice:" + argAliceHash + ":4102444800:0:e1:clerk,manager\n"
                + "carol:" + SHA_OF_PASSWORD + ":1000000000:0:e2:clerk\n").getBytes(StandardCharsets.UTF_8));
        Map<String, Object> options = new HashMap<>();
        options.put(XsuiteLoginModule.OPT_PASSWORD_PROVIDER, PropertiesFileUserPasswordProvider.class.getName());
        options.put(PropertiesFileUserPasswordProvider.OPT_PASSWDS_FILE_LOCATION, passwds.toString());
        return options;
    }

    /**
     * Answers by position, so it relies on the module asking for the name first and the password
     * second.
     */
    private static CallbackHandler handler(String argUser, String argPassword) {
        return (Callback[] argCallbacks) -> {
            ((NameCallback) argCallbacks[0]).setName(argUser);
            ((PasswordCallback) argCallbacks[1]).setPassword(argPassword.toCharArray());
        };
    }

    private static LoginContext context(Map<String, ?> argOptions, Subject argSubject, String argUser,
            String argPassword) throws LoginException {
        // The inline configuration returns the module as the one REQUIRED entry for any name, so
        // the system JAAS configuration is never read.
        Configuration config = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String argName) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(XsuiteLoginModule.class.getName(),
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, argOptions) };
            }
        };
        return new LoginContext("Security", argSubject, handler(argUser, argPassword), config);
    }

    private static Set<Principal> aliceAndRoles() {
        return new HashSet<>(Arrays.<Principal>asList(new SimplePrincipal("alice"), new SimpleRole("clerk"),
                new SimpleRole("manager")));
    }

    @Test
    public void loginPutsUserAndRolesOnTheSubjectAndLogoutTakesThemOff() throws Exception {
        Subject subject = new Subject();
        LoginContext context = context(options(SHA_OF_PASSWORD), subject, "alice", "password");
        context.login();
        // Login adds one SimplePrincipal for the user and one SimpleRole for each role in the
        // file; logout removes them all.
        assertEquals(aliceAndRoles(), subject.getPrincipals());
        context.logout();
        assertTrue(subject.getPrincipals().isEmpty());
    }

    @Test
    public void failedLoginsAreAllInvalidUsernameOrPassword() throws Exception {
        Map<String, Object> options = options(SHA_OF_PASSWORD);
        // A wrong password, an unknown user and an expired user all fail with the same message and
        // leave the subject empty, so the caller cannot tell which case happened.
        for (String[] attempt : new String[][] { {"alice", "wrong"}, {"dave", "password"}, {"carol", "password"} }) {
            Subject subject = new Subject();
            LoginException ex = assertThrows(FailedLoginException.class,
                    () -> context(options, subject, attempt[0], attempt[1]).login());
            assertEquals("Invalid username or password", ex.getMessage());
            assertTrue(subject.getPrincipals().isEmpty());
        }
        // Without a provider option the failure is a LoginException with its own text, not the
        // invalid-credentials message.
        options.remove(XsuiteLoginModule.OPT_PASSWORD_PROVIDER);
        assertEquals("Error: no UserPasswordProvider available", assertThrows(LoginException.class,
                () -> context(options, new Subject(), "alice", "password").login()).getMessage());
    }

    @Test
    public void abortAfterCommitTakesThePrincipalsOff() throws Exception {
        Subject subject = new Subject();
        XsuiteLoginModule module = new XsuiteLoginModule();
        // Calling the module directly shows each phase's result: abort before login returns false,
        // and abort after commit returns true and removes what commit added.
        module.initialize(subject, handler("alice", "password"), new HashMap<String, Object>(),
                options(SHA_OF_PASSWORD));
        assertFalse(module.abort());
        assertTrue(module.login());
        assertTrue(module.commit());
        assertEquals(aliceAndRoles(), subject.getPrincipals());
        assertTrue(module.abort());
        assertTrue(subject.getPrincipals().isEmpty());
    }

    @Test
    public void cacheSizeKeepsOrSkipsSuccessfulLogins() throws Exception {
        for (String size : new String[] {"10", "0"}) {
            Map<String, Object> options = options(SHA_OF_PASSWORD);
            // Each pass first writes the file afresh with the original hash.
            options.put(XsuiteLoginModule.OPT_CACHE_SIZE, size);
            context(options, new Subject(), "alice", "password").login();
            // The password changes in the file; only a cached login still takes the old one.
            options(SHA_OF_PASSWORD.replace('W', 'X'));
            // A new LoginContext makes a new module, so with size 10 the cached result outlives
            // the first login and the old password still works; with size 0 nothing is cached and
            // the changed hash rejects it.
            LoginContext again = context(options, new Subject(), "alice", "password");
            if (size.equals("10")) {
                again.login();
            }
            else {
                assertThrows(FailedLoginException.class, again::login);
            }
        }
    }

    @Test
    public void userInfoFromPrincipals() {
        Set<Principal> principals = aliceAndRoles();
        // UserInfo takes its name from the single SimplePrincipal and its roles only from
        // SimpleRole, so the user name does not count as a role.
        UserInfo info = new UserInfo(principals);
        assertEquals("alice", info.getName());
        assertTrue(info.hasRole("clerk"));
        assertFalse(info.hasRole("alice"));

        // A second name, a principal of any other type, or no name at all is refused, the last one
        // with a NullPointerException.
        principals.add(new SimplePrincipal("bob"));
        assertEquals("too many names",
                assertThrows(IllegalArgumentException.class, () -> new UserInfo(principals)).getMessage());
        Principal other = () -> "x";
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> new UserInfo(new HashSet<>(Arrays.asList(new SimplePrincipal("a"), other)))).getMessage()
                .startsWith("unsupported type "));
        assertThrows(NullPointerException.class,
                () -> new UserInfo(new HashSet<Principal>(Arrays.asList(new SimpleRole("clerk")))));
    }
}
