/*
 * Handles salted SHA-1 values: "{SSHA}" plus Base64 of the 20-byte digest followed by the salt.
 * New hashes use a fresh 8-byte random salt and always carry "{SSHA}"; "{SSHA1}" is only
 * recognised when reading.
 */
package oracle.retail.xstore.passwd.impl;

public class SshaHasher
    extends AbstractSha1Hasher
{
    private static final String PREFIX_ALT = "{SSHA1}";
    private static final String PREFIX =  "{SSHA}";

    @Override
    public String hash(char[] argPlaintext)
    {
        return shaHash(argPlaintext, randomBytes(8));
    }

    @Override
    public boolean matches(String argDigest)
    {
        // Both prefix checks ignore case.
        if (argDigest.regionMatches(true, 0, PREFIX, 0, PREFIX.length()))
        {
            return true;
        }
        else if (argDigest.regionMatches(true, 0, PREFIX_ALT, 0,
            PREFIX_ALT.length()))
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
        return PREFIX;
    }

    /**
     * @see oracle.retail.xstore.passwd.impl.AbstractSha1Hasher#removePrefix(java.lang.String)
     */
    @Override
    protected String removePrefix(String argDigest)
    {
        // "{SSHA1}" does not start with "{SSHA}", because its fifth character is '1' rather than
        // '}', so the two forms never collide. Anything else is assumed to carry the
        // seven-character alternate prefix, since matches chose this hasher.
        if (argDigest.regionMatches(true, 0, PREFIX, 0, PREFIX.length()))
        {
            return argDigest.substring(PREFIX.length());
        }
        else
        {
            return argDigest.substring(PREFIX_ALT.length());
        }
    }

}
