package oracle.retail.xstore.passwd;

import java.util.HashMap;

import oracle.retail.xstore.passwd.impl.DefaultPasswordVerifier;

public class PasswordVerify 
        extends DefaultPasswordVerifier {
    
    /**
     * Checks the password, initializing the verifier with defaults on first use.
     * @param argUserDetails
     * @param argPassword
     * @return 
     */
    public PasswordStatus checkPassword(IUserDetails argUserDetails, char[] argPassword) {
        
        // Initializes with an empty parameter map, only when nothing has initialized this verifier
        // yet.
        if (!initialized()) {
            initialize(new HashMap<>());
        }
        
        return checkValid(argUserDetails, argPassword);
    }
}
