package oracle.retail.xstore.passwd.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import oracle.retail.xstore.passwd.Utils;

/**
 * Provides helper behavior for SHA1 hashers
 */
public abstract class AbstractSha1Hasher
    extends AbstractShaHasher
{

    private static final ThreadLocal<MessageDigest> SHA =
        new ThreadLocal<MessageDigest>()
        {
            @Override
            protected synchronized MessageDigest initialValue()
            {
                try
                {
                    return MessageDigest.getInstance("SHA");
                }
                catch (NoSuchAlgorithmException ex)
                {
                    throw new IllegalStateException(ex);
                }
            }
        };

    private static final byte[] combine(byte[] argArray1, byte[] argArray2)
    {
        int size1 = argArray1.length;
        int size2 = argArray2.length;
        byte[] newArray = new byte[size1 + size2];
        System.arraycopy(argArray1, 0, newArray, 0, size1);
        System.arraycopy(argArray2, 0, newArray, size1, size2);
        return newArray;
    }

    @Override
    public final boolean verify(String argDigest, char[] argPlaintext)
    {
        String digest = removePrefix(argDigest);
        byte[][] hs = split(Utils.Base64.decode(digest), 20);
        byte[] hash = hs[0];
        byte[] salt = hs[1];
        byte[] results = calcDigest(argPlaintext, salt);
        return Arrays.equals(hash, results);
    }

    /**
     * Calculate the digest of the given plaintext
     * 
     * @param argPlaintext plaintext
     * @param argSalt salt
     * @return digest
     */
    protected final byte[] calcDigest(char[] argPlaintext, byte[] argSalt)
    {
        return calcDigest(argPlaintext, argSalt, 1);
    }

    /**
     * @see oracle.retail.xstore.passwd.impl.AbstractShaHasher#getMessageDigest()
     */
    @Override
    protected MessageDigest getMessageDigest()
    {
        return SHA.get();
    }

    protected abstract String getPrefix();

    protected abstract String removePrefix(String argDigest);

    /**
     * Hash the given plaintext using the salt (if any)
     * 
     * @param argPlaintext plaintext
     * @param argSalt salt
     * @return hash result as a string starting with the prefix
     */
    protected String shaHash(char[] argPlaintext, byte[] argSalt)
    {
        byte[] digest = calcDigest(argPlaintext, argSalt);
        digest = combine(digest, argSalt);
        String encoded = Utils.Base64.encode(digest).trim();
        return getPrefix() + encoded;
    }

}
