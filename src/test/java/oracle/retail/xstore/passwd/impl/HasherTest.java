/*
 * Checks the password hashers: the Ssha2Hasher command line, that each hasher's output is
 * recognised by PasswordCheckerImpl, prefix matching, how the SHA-512 form applies its salt and
 * iteration count, and how DefaultPasswordHashSet picks its hashers and its default from options.
 */
package oracle.retail.xstore.passwd.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;

import oracle.retail.xstore.passwd.IPasswordHasher;

public class HasherTest
{
    @Test
    public void mainPrintsAnSsha2HashOfTheFirstWord() throws Exception
    {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.in and System.out are swapped for the call and restored in finally, so a failure
        // here still leaves later tests with the real streams.
        try
        {
            // Only the first word of the input is hashed and the rest of the line is ignored, as
            // the verify check below shows.
            System.setIn(new ByteArrayInputStream("s3cret ignored\n".getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            Ssha2Hasher.main(new String[0]);
        }
        finally
        {
            System.setIn(in);
            System.setOut(out);
        }
        String hash = printed.toString("UTF-8").trim();
        // The form is the prefix, 128 hex digits for a 64-byte SHA-512 digest, 16 hex digits for
        // an 8-byte salt, and the iteration count, 100000 here.
        assertTrue(hash.matches("\\{SHA512\\}[0-9a-f]{128}\\$[0-9a-f]{16}\\$100000"), hash);
        assertTrue(new Ssha2Hasher().verify(hash, "s3cret".toCharArray()));
    }

    @Test
    public void eachHasherVerifiesItsOwnHashThroughTheChecker()
    {
        // Md5Hasher's prefix is empty, so its startsWith check always passes. The non-ASCII
        // password checks that hashing and verifying encode characters the same way, and that a
        // near miss is refused.
        IPasswordHasher[] hashers = { new ShaHasher(), new SshaHasher(), new Ssha2Hasher(), new Md5Hasher() };
        String[] prefixes = { "{SHA}", "{SSHA}", "{SHA512}", "" };
        for (int i = 0; i < hashers.length; i++)
        {
            String hash = hashers[i].hash("pässword".toCharArray());
            assertTrue(hash.startsWith(prefixes[i]), hash);
            assertTrue(PasswordCheckerImpl.verify(hash, "pässword".toCharArray()), hash);
            assertFalse(PasswordCheckerImpl.verify(hash, "password".toCharArray()), hash);
        }
    }

    @Test
    public void knownDigestsAndPrefixes()
    {
        assertTrue(PasswordCheckerImpl.verify("{SHA}W6ph5Mm5Pz8GgiULbPgzG37mj9g=", "password".toCharArray()));
        assertTrue(PasswordCheckerImpl.verify("X04CY1muQyGdumbhnZBRoM==", "password".toCharArray()));
        String salted = new SshaHasher().hash("password".toCharArray());
        // substring(6) drops the six characters of {SSHA}, and the checker accepts the same salted
        // value under {SSHA1}.
        assertTrue(PasswordCheckerImpl.verify("{SSHA1}" + salted.substring(6), "password".toCharArray()));
        // Salts differ, so two hashes of one password differ.
        assertFalse(salted.equals(new SshaHasher().hash("password".toCharArray())));
        // The empty-prefix hasher claims any hash, even a prefixed one, while {SHA} does not match
        // {SSHA} because the text after the brace differs.
        assertTrue(new Md5Hasher().matches("{SHA}anything"));
        assertFalse(new ShaHasher().matches("{SSHA}x"));
    }

    @Test
    public void ssha2ReadsTheIterationCountFromTheDigest() throws Exception
    {
        // With one iteration the stored value is SHA-512 over the UTF-8 password followed by the
        // salt bytes, and hex 0102 is the salt {1, 2}. Declaring two iterations over the same
        // digest fails, so the count is read from the hash rather than fixed.
        MessageDigest md = MessageDigest.getInstance("SHA-512");
        md.update("pw".getBytes(StandardCharsets.UTF_8));
        md.update(new byte[] { 1, 2 });
        byte[] once = md.digest();
        String hex = Hex.encodeHexString(once);
        assertTrue(new Ssha2Hasher().verify("{SHA512}" + hex + "$0102$1", "pw".toCharArray()));
        assertFalse(new Ssha2Hasher().verify("{SHA512}" + hex + "$0102$2", "pw".toCharArray()));
    }

    @Test
    public void hashSetUsesTheConfiguredHashersAndDefault()
    {
        DefaultPasswordHashSet defaults = new DefaultPasswordHashSet();
        // An empty option map gives the default hashers, with {SHA512} used for new hashes while
        // {SSHA} is still recognised.
        defaults.initialize(new HashMap<String, Object>());
        String hash = defaults.hash("pw".toCharArray());
        assertTrue(hash.startsWith("{SHA512}"), hash);
        assertTrue(defaults.verify(hash, "pw".toCharArray()));
        assertTrue(defaults.matches("{SSHA}abc"));

        Map<String, Object> options = new HashMap<>();
        // The list is comma-separated class names, and the unknown one does not stop
        // initialization. With ShaHasher as the default, the unsalted hash of password equals the
        // known constant.
        options.put("passwordHashers", SshaHasher.class.getName() + ",no.such.Hasher," + ShaHasher.class.getName());
        options.put("defaultPasswordHasher", ShaHasher.class.getName());
        DefaultPasswordHashSet set = new DefaultPasswordHashSet();
        set.initialize(options);
        assertEquals("{SHA}W6ph5Mm5Pz8GgiULbPgzG37mj9g=", set.hash("password".toCharArray()));
        assertTrue(set.verify("{SHA}W6ph5Mm5Pz8GgiULbPgzG37mj9g=", "password".toCharArray()));
        // Only the listed hashers match, so neither the SHA-512 form nor an unprefixed hash is
        // claimed.
        assertFalse(set.matches("{SHA512}00$00$1"));
        assertFalse(set.matches("X04CY1muQyGdumbhnZBRoM=="));
    }
}
