/*
 * Checks the status PasswordVerify gives for an entry and a password, and that
 * DefaultPasswordVerifier honours its hasher-set option. Entries are built relative to the current
 * clock, so positive offsets lie in the future and negative ones in the past.
 */
package oracle.retail.xstore.passwd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import oracle.retail.xstore.passwd.impl.DefaultPasswordHashSet;
import oracle.retail.xstore.passwd.impl.DefaultPasswordVerifier;

public class PasswordVerifyTest {

    private static final String SHA_OF_PASSWORD = "{SHA}W6ph5Mm5Pz8GgiULbPgzG37mj9g=";

    /**
     * A hasher set that takes any password, to show that passwordHasherSetImpl is honoured.
     */
    public static class AnyPasswordHasherSet extends DefaultPasswordHashSet {
        @Override
        public boolean verify(String argHash, char[] argPassword) {
            // Accepting every password means a wrong password that passes proves the verifier used
            // this set and not the default one.
            return true;
        }
    }

    /**
     * Both arguments are offsets from now in milliseconds; a negative lock offset means the lock
     * has already ended.
     */
    private static PasswordEntry entry(long argExpiresInMillis, long argLockedForMillis) {
        long now = System.currentTimeMillis();
        return new PasswordEntry.Builder().setUser("bob").setEmployeeId("e1").setPasswordHash(SHA_OF_PASSWORD)
                .setExpiration(new Date(now + argExpiresInMillis)).setLockedOutUntil(new Date(now + argLockedForMillis))
                .build();
    }

    @Test
    public void checkPasswordGivesEachStatus() throws IOException {
        PasswordVerify verify = new PasswordVerify();
        assertEquals(PasswordStatus.VALID, verify.checkPassword(entry(60000, -1000), "password".toCharArray()));
        assertEquals(PasswordStatus.INVALID, verify.checkPassword(entry(60000, -1000), "wrong".toCharArray()));
        assertEquals(PasswordStatus.EXPIRED, verify.checkPassword(entry(-1000, -1000), "password".toCharArray()));
        // An entry both expired and locked reports LOCKED_OUT, so the lock is checked before the
        // expiration.
        assertEquals(PasswordStatus.LOCKED_OUT, verify.checkPassword(entry(-1000, 60000), "password".toCharArray()));
        // A null password gives INVALID rather than an exception.
        assertEquals(PasswordStatus.INVALID, verify.checkPassword(entry(60000, -1000), null));
        // An empty lock field loads as no lock, and the entry stays usable.
        PasswordEntry noLockDate = PasswordFile.load(new StringReader("bob:" + SHA_OF_PASSWORD + ":4102444800::e2"))
                .get("bob");
        assertEquals(PasswordStatus.VALID, verify.checkPassword(noLockDate, "password".toCharArray()));

        PasswordEntry admin = PasswordFile.load(new StringReader("admin:::0")).get("admin");
        // The bootstrap admin entry accepts only the empty password.
        assertEquals(PasswordStatus.VALID, verify.checkPassword(admin, new char[0]));
        assertEquals(PasswordStatus.INVALID, verify.checkPassword(admin, "x".toCharArray()));
    }

    @Test
    public void isValidUsesTheConfiguredHasherSet() {
        DefaultPasswordVerifier verifier = new DefaultPasswordVerifier();
        // With no options the default hasher set is used and accepts the stored hash for password;
        // expiry or an active lock makes isValid false even with the right password.
        verifier.initialize(Collections.<String, Object>emptyMap());
        assertTrue(verifier.isValid(entry(60000, -1000), "password".toCharArray()));
        assertFalse(verifier.isValid(entry(60000, -1000), "wrong".toCharArray()));
        assertFalse(verifier.isValid(entry(-1000, -1000), "password".toCharArray()));
        assertFalse(verifier.isValid(entry(60000, 60000), "password".toCharArray()));

        Map<String, String> options = Collections.singletonMap(DefaultPasswordVerifier.OPT_HASHER_SET_IMPL,
                AnyPasswordHasherSet.class.getName());
        // Initializing the same verifier again replaces its hasher set, so the class named by the
        // option now decides.
        verifier.initialize(options);
        assertTrue(verifier.isValid(entry(60000, -1000), "wrong".toCharArray()));
    }
}
