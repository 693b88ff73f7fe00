/*
 * Declares a check of a password against a user's stored details, plus setup from a string-keyed
 * parameter map.
 */
package oracle.retail.xstore.passwd;

import java.util.Map;

public interface IPasswordVerifier {
    void initialize(Map<String,?> argParams);

    boolean isValid(IUserDetails argUserDetails, char[] argPassword);
}
