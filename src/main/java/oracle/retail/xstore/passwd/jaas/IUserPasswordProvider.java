package oracle.retail.xstore.passwd.jaas;

import java.util.Map;

import oracle.retail.xstore.passwd.IUserDetails;

/**
 * An abstraction for clients to provide mechanisms which enable
 * the detail of a given username - e.g the user's password and
 * salt - to be retrieved by another component.
 * 
 */
public interface IUserPasswordProvider {
    /**
     * Given argUsername - get the hashed user password
     * entry from the backing store.
     */
    IUserDetails getUserPassword(String argUsername);

    /**
     * Given a map of options - initialize this provider
     */
    void initialize(Map<String, ?> argOptions);
}
