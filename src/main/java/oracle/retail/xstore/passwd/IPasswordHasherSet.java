/*
 * Adds a setup step, taking a string-keyed configuration map, to the password hashing contract.
 */
package oracle.retail.xstore.passwd;

import java.util.Map;

public interface IPasswordHasherSet extends IPasswordHasher {
    void initialize(Map<String,?> argConfig);
}
