package oracle.retail.xstore.passwd.impl;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.retail.xstore.passwd.IPasswordHasher;
import oracle.retail.xstore.passwd.IPasswordHasherSet;
import oracle.retail.xstore.passwd.Utils;

/**
 * Default grouping of IPasswordHasher instances
 */
public class DefaultPasswordHashSet
    implements IPasswordHasherSet
{
    /**
     * List of hash classes to use, in order.
     */
    public static final String DEFAULT_HASHERS = new StringBuilder().append(
        ShaHasher.class.getName()).append(',').append(
        SshaHasher.class.getName()).append(',').append(
        Ssha2Hasher.class.getName()).append(',').append(
        Md5Hasher.class.getName()).toString();

    /**
     * Initialization option that specifies an alternate list of IPasswordHasher
     * implementations to use.
     */
    public static final String OPT_HASHER_LIST = "passwordHashers";

    /**
     * Initialization option used to select default IPasswordHasher
     */
    private static final String OPT_DEFAULT_HASHER = "defaultPasswordHasher";

    /**
     * Collection of password hasher implementations available to this
     * instance.
     */
    private Collection<IPasswordHasher> _hashers;

    /**
     * Default IPasswordHasher to use
     */
    private IPasswordHasher _defaultHasher;

    @Override
    public String hash(char[] argPlaintext)
    {
        return getDefaultHasher().hash(argPlaintext);
    }

    @Override
    public void initialize(Map<String, ?> argOptions)
    {
        Object hasherList = argOptions.get(OPT_HASHER_LIST);
        makeHashers(hasherList);
        Object hasherClass = argOptions.get(OPT_DEFAULT_HASHER);
        _defaultHasher = Utils.instantiate(hasherClass,IPasswordHasher.class,
            Ssha2Hasher.class);
    }

    @Override
    public boolean matches(String argHash)
    {
        return findHasherByDigest(argHash) != null;
    }

    /**
     * Assign a default IPasswordHasher to use
     * 
     * @param argDefault default IPasswordHasher
     */
    public void setDefaultHasher(IPasswordHasher argDefault)
    {
        _defaultHasher = argDefault;
    }

    /**
     * Set the list of {@link IPasswordHasher}s to use.
     * 
     * @param argHashers list of hashers
     */
    public void setHashers(Collection<IPasswordHasher> argHashers)
    {
        _hashers = argHashers;
    }

    @Override
    public boolean verify(String argHash, char[] argPassword)
    {
        if (_hashers == null)
        {
            makeHashers(null);
        }

        IPasswordHasher ph = findHasherByDigest(argHash);
        return ph != null && ph.verify(argHash,argPassword);
    }

    /**
     * Helper method that uses the input parameter to set the list of
     * {@link IPasswordHasher}s. If the input parameter is null then default
     * implementations are set.
     * 
     * @param argHasherList comma separated list of hasher class names
     */
    protected void makeHashers(Object argHasherList)
    {
        Object hasherList = argHasherList;
        if (hasherList == null)
        {
            hasherList = DEFAULT_HASHERS;
        }

        String[] hashClasses = Utils.split(hasherList.toString(), ',');
        List<IPasswordHasher> hashers = new LinkedList<IPasswordHasher>();
        for (String hasherClass : hashClasses)
        {
            try
            {
                hashers.add((IPasswordHasher)Class.forName(hasherClass).
                    newInstance());
            }
            catch (ReflectiveOperationException ex)
            {
                Utils.Log.log(DefaultPasswordHashSet.class, ex);
            }
        }
        _hashers = hashers;
    }

    /**
     * Finds and return a IPasswordHasher instance capable of validating the
     * given hash.
     * 
     * @param argDigest hash to be validated
     * @return appropriate IPasswordHasher, or null if not available
     */
    private IPasswordHasher findHasherByDigest(String argDigest)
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

    /**
     * @return the defaultHasher
     */
    private IPasswordHasher getDefaultHasher()
    {
        return _defaultHasher;
    }
}
