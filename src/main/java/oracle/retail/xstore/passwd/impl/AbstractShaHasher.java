/*
 * Supplies the salted, iterated digest loop shared by the SHA hashers, plus per-thread salt
 * generation and a splitter that separates a fixed-length hash from trailing salt bytes.
 * Subclasses choose the algorithm through getMessageDigest, and calcDigest feeds it the UTF-8
 * plaintext and salt.
 */
package oracle.retail.xstore.passwd.impl;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * Provides common behavior for salted SHA hashes
 */
public abstract class AbstractShaHasher
    extends AbstractHasher
{
    /**
     * Each thread lazily gets its own SecureRandom, so salt generation shares no generator between
     * threads.
     */
    private static final ThreadLocal<SecureRandom> RANDOM =
        new ThreadLocal<SecureRandom>()
        {
            @Override
            protected synchronized SecureRandom initialValue()
            {
                return new SecureRandom();
            }
        };

    /**
     * Calculate the digest of the given plaintext and salt
     * 
     * @param argPlaintext plaintext
     * @param argSalt salt
     * @param argIterations number of iterations
     * @return digest
     */
    protected final byte[] calcDigest(char[] argPlaintext, byte[] argSalt,
        int argIterations)
    {
        byte[] digest = charsToBytes(argPlaintext);

        MessageDigest md = getMessageDigest();
        // The digest is per thread and reused, so reset discards any bytes left from an earlier
        // unfinished use.
        md.reset();

        // Each round hashes the previous result followed by the salt, and digest() resets md for
        // the next round. With argIterations 1 the result is H(utf8(plaintext) + salt); with 0 the
        // raw UTF-8 bytes come back unhashed.
        for (int i = 0; i < argIterations; ++i)
        {
            md.update(digest);
            md.update(argSalt);
            digest = md.digest();
        }

        return digest;
    }

    protected abstract MessageDigest getMessageDigest();

    protected byte[] randomBytes(int argLength)
    {
        byte[] results = new byte[argLength];
        RANDOM.get().nextBytes(results);
        return results;
    }

    protected byte[][] split(byte[] argSrc, int argCount)
    {
        // For example, a 28-byte SHA-1 value split at 20 gives a 20-byte hash and an 8-byte salt.
        if (argSrc != null && argSrc.length > argCount)
        {
            byte[][] results = new byte[2][];
            results[0] = new byte[argCount];
            results[1] = new byte[argSrc.length - argCount];
            System.arraycopy(argSrc, 0, results[0], 0, argCount);
            System.arraycopy(
                argSrc, argCount, results[1], 0, results[1].length);
            return results;
        }

        // A null source, or one no longer than argCount, becomes the whole first part with an
        // empty salt, which is how an unsalted value yields no salt.
        return new byte[][] { argSrc, new byte[0] };
    }

}
