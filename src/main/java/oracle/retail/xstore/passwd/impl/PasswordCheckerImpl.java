package oracle.retail.xstore.passwd.impl;

import oracle.retail.xstore.passwd.IPasswordHasher;

/**
 * Verifies passwords against digests using the known
 * {@link IPasswordHasher} implementations, selected by the digest's prefix.
 */
public final class PasswordCheckerImpl
{
    /**
     * All known password checking algorithms.
     */
    private static final IPasswordHasher[] _hashers =
    {
        new ShaHasher(), new SshaHasher(), new Ssha2Hasher(), new Md5Hasher()
    };

    /**
     * Verifies that the provided plain text password matches the given digest.
     *
     * @param argDigest encoded digest of a user password
     * @param argPlaintext plaintext password to verify
     * @return true if the password is valid
     */
    public static boolean verify(String argDigest, char[] argPlaintext)
    {
        IPasswordHasher hasher = findHasherByDigest(argDigest);
        return hasher.verify(argDigest, argPlaintext);
    }

    private static IPasswordHasher findHasherByDigest(String argDigest)
    {
        for (IPasswordHasher hasher : _hashers)
        {
            if (hasher.matches(argDigest))
            {
                return hasher;
            }
        }
        return null;
    }

    private PasswordCheckerImpl()
    {
        /* Intentionally blank to prevent instantiation. */
    }
}
