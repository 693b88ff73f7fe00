package oracle.retail.xstore.passwd;

/**
 * Password Status.
 *
 */
public enum PasswordStatus {
    
    /**
     * The account is currently locked out.
     */
    LOCKED_OUT,
    
    /**
     * The password is expired.
     */
    EXPIRED,
    
    /**
     * The password is not valid for this account.
     */
    INVALID,
    
    /**
     * The password is valid.
     */
    VALID;
}
