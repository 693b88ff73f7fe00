/*
 * Computes unsalted MD5 digests of the UTF-8 password as Base64 text with no prefix. verify
 * recomputes that text for the plaintext and compares strings. Because matches accepts every
 * input, and lookups return the first hasher that matches, any hasher listed after this one is
 * never reached.
 */
package oracle.retail.xstore.passwd.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import oracle.retail.xstore.passwd.Utils;

/**
 * Not to be used for storing passwords - provides comparison with legacy
 * base64 encoded md5 hashes only. This hasher always matches.
 */
public class Md5Hasher
    extends AbstractHasher
{
    /**
     * One digest instance per thread.
     */
    private static final ThreadLocal<MessageDigest> MD5 =
        new ThreadLocal<MessageDigest>()
        {
            @Override
            protected synchronized MessageDigest initialValue()
            {
                try
                {
                    return MessageDigest.getInstance("MD5");
                }
                catch (NoSuchAlgorithmException ex)
                {
                    throw new IllegalStateException(ex);
                }
            }
        };

    @Override
    public String hash(char[] argPlaintext)
    {
        MessageDigest md = MD5.get();
        // The per-thread digest is reused, so it is cleared before each new hash.
        md.reset();
        md.update(charsToBytes(argPlaintext));
        byte[] digest = md.digest();

        return Utils.Base64.encode(digest).trim();
    }

    @Override
    public boolean matches(String argHash)
    {
        // Any string, including one carrying another hasher's prefix, is accepted here.
        return true;
    }

    @Override
    public boolean verify(String argDigest, char[] argPlaintext)
    {
        String encoded = hash(argPlaintext);
        // The comparison is exact and case-sensitive on the trimmed Base64 text, so a stored value
        // with surrounding whitespace never verifies.
        return encoded.equals(argDigest);
    }
}
