package oracle.retail.xstore.passwd;

import java.util.Date;

/**
 * Contains all of the details about the user as stored in the password file except for the password.
 *
 */
public interface IUserDetails {
    /**
     * Gets the date the password expires.
     * @return the date the password expires
     */
    Date getExpiration();

    /**
     * Gets the expiration date of the password based on how long a password is valid. This method is provided to 
     * allow an override of the password expiration date that is stored in the file.
     * 
     * @param argValidDays If not null, the number of days the password is valid.
     * 
     * @return the expiration Date based on the number of days valid.
     */
    Date getExpiration(Integer argValidDays);
    
    /**
     * Gets the hash of the password.
     * @return the hash string of the password
     */
    String getHash();
    
    /**
     * Gets the roles associated with this employee.
     * @return the roles associated with this employee
     */
    String[] getRoles();

    /**
     * Gets the userid associated with this entry.
     * @return the userid of this entry
     */
    String getUser();
    
    /**
     * Checks if the user is currently locked out.
     * @return true if the user is locked out
     */
    boolean isLockedOut();
}
