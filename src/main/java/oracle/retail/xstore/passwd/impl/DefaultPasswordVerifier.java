package oracle.retail.xstore.passwd.impl;

import java.util.Date;
import java.util.Map;

import oracle.retail.xstore.passwd.IPasswordHasherSet;
import oracle.retail.xstore.passwd.IPasswordVerifier;
import oracle.retail.xstore.passwd.IUserDetails;
import oracle.retail.xstore.passwd.PasswordEntry;
import oracle.retail.xstore.passwd.PasswordStatus;
import oracle.retail.xstore.passwd.Utils;

public class DefaultPasswordVerifier
    implements IPasswordVerifier
{
    /**
     * Configuration option name that identifies the IPasswordHasherSet
     * implementation the verifier will use.
     */
    public static final String OPT_HASHER_SET_IMPL = "passwordHasherSetImpl";

    /**
     * Hasher set used to validate passwords
     */
    private IPasswordHasherSet _hasherSet;

    @Override
    public void initialize(Map<String, ?> argOptions)
    {
        _hasherSet = Utils.instantiate(argOptions.get(OPT_HASHER_SET_IMPL),
            IPasswordHasherSet.class,
            DefaultPasswordHashSet.class);
        _hasherSet.initialize(argOptions);
    }

    @Override
    public boolean isValid(IUserDetails argUserPassword, char[] argPassword)
    {
        switch (checkValid(argUserPassword,argPassword))
        {
            case VALID:
                handleValid(argUserPassword);
                return true;
            case EXPIRED:
                handleExpired(argUserPassword);
                return false;
            case LOCKED_OUT:
                handleLockedOut(argUserPassword);
                return false;

            default:
                handleInvalid(argUserPassword);
                return false;
        }
    }

    protected final PasswordStatus checkValid(IUserDetails argUserDetails,
        char[] argPassword)
    {
        if (argPassword == null || argUserDetails == null)
        {
            // Always invalid if either is null
        }
        else if (argUserDetails.isLockedOut())
        {
            return PasswordStatus.LOCKED_OUT;
        }
        else if (argUserDetails instanceof PasswordEntry &&
            argPassword.length == 0 && ((PasswordEntry)argUserDetails).isBootstrap())
        {
            return PasswordStatus.VALID;
        }
        else
        {
            Date expiration = argUserDetails.getExpiration();
            if (expiration != null && !expiration.after(new Date()))
            {
                return PasswordStatus.EXPIRED;
            }
            else if (_hasherSet != null && _hasherSet.verify(
                argUserDetails.getHash(),argPassword))
            {
                return PasswordStatus.VALID;
            }
        }
        return PasswordStatus.INVALID;
    }

    /**
     * Handle the case where the credentials are not valid because of an
     * expiration
     *
     * @param argUserDetails user information
     */
    protected void handleExpired(IUserDetails argUserDetails)
    {
        // Intentionally doing nothing
    }

    /**
     * Handle the case where the credentials are not valid
     *
     * @param argUserPassword user and password information
     */
    protected void handleInvalid(IUserDetails argUserPassword)
    {
        // Intentionally doing nothing
    }

    /**
     * Handle the case where the credentials are not valid because of a lock
     * out.
     *
     * @param argUserDetails user information
     */
    protected void handleLockedOut(IUserDetails argUserDetails)
    {
        // Intentionally doing nothing
    }

    /**
     * Handle the case where the credentials are valid
     *
     * @param argUserPassword user and password information
     */
    protected void handleValid(IUserDetails argUserPassword)
    {
        // Intentionally doing nothing
    }

    /**
     * Returns true if this verifier has been initialized.
     * 
     * @return true if initialized
     */
    protected boolean initialized()
    {
        return _hasherSet != null;
    }
}
