/*
 * Handles unsalted SHA-1 values written as "{SHA}" followed by Base64 of the 20-byte digest.
 * Hashing passes an empty salt to the shared SHA-1 path.
 */
package oracle.retail.xstore.passwd.impl;

public class ShaHasher
    extends AbstractSha1Hasher
{
    private static final String _PREFIX = "{SHA}";

    @Override
    public String hash(char[] argPlaintext)
    {
        return shaHash(argPlaintext, new byte[0]);
    }

    @Override
    public boolean matches(String argDigest)
    {
        // The check ignores case, so "{sha}" also matches; removePrefix then drops the same five
        // characters.
        if (argDigest.regionMatches(true, 0, _PREFIX, 0, _PREFIX.length()))
        {
            return true;
        }
        return false;
    }

    /**
     * @see oracle.retail.xstore.passwd.impl.AbstractSha1Hasher#getPrefix()
     */
    @Override
    protected String getPrefix()
    {
        return _PREFIX;
    }

    /**
     * @see oracle.retail.xstore.passwd.impl.AbstractSha1Hasher#removePrefix(java.lang.String)
     */
    @Override
    protected String removePrefix(String argDigest)
    {
        return argDigest.substring(_PREFIX.length());
    }

}
