/*
 * Checks that AuthenticationCache keeps a bounded number of successful loads, keyed by user and
 * password and evicted first in, first out, and that NullAuthenticationCache keeps none.
 */
package oracle.retail.xstore.passwd.jaas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import oracle.retail.xstore.passwd.jaas.cache.AuthenticationCache;
import oracle.retail.xstore.passwd.jaas.cache.NullAuthenticationCache;
import oracle.retail.xstore.passwd.jaas.cache.ValueLoader;

public class AuthenticationCacheTest {

    /**
     * JUnit makes a new instance for each test, so each test counts loads from zero.
     */
    private int _loads;

    /**
     * Loads the user name and the load count, or null for the password "bad".
     */
    private final ValueLoader<String> _loader = (argUser, argPassword) -> {
        _loads++;
        return new String(argPassword).equals("bad") ? null : argUser + _loads;
    };

    @Test
    public void cachesSuccessfulLoadsFirstInFirstOut() throws Exception {
        // Capacity is 2. The password is part of the key, so a/other loads again, and null results
        // are not cached, so both bad attempts load, making four loads.
        AuthenticationCache<String> cache = new AuthenticationCache<>(2);
        assertEquals("a1", cache.get("a", "pw".toCharArray(), _loader));
        assertEquals("a1", cache.get("a", "pw".toCharArray(), _loader));
        assertEquals("a2", cache.get("a", "other".toCharArray(), _loader));
        assertNull(cache.get("b", "bad".toCharArray(), _loader));
        assertNull(cache.get("b", "bad".toCharArray(), _loader));
        assertEquals(4, _loads);
        // A hit does not refresh "a"/"pw", so it is the first to go.
        assertEquals("a1", cache.get("a", "pw".toCharArray(), _loader));
        // Adding c/pw needs room, so a/pw, the oldest entry, is evicted; a/other is still held,
        // and a/pw then loads again as the sixth load.
        assertEquals("c5", cache.get("c", "pw".toCharArray(), _loader));
        assertEquals("a2", cache.get("a", "other".toCharArray(), _loader));
        assertEquals("a6", cache.get("a", "pw".toCharArray(), _loader));
    }

    @Test
    public void nullCacheAlwaysLoads() throws Exception {
        NullAuthenticationCache<String> cache = new NullAuthenticationCache<>();
        assertEquals("a1", cache.get("a", "pw".toCharArray(), _loader));
        assertEquals("a2", cache.get("a", "pw".toCharArray(), _loader));
    }
}
