/*
 * Supplies a user's roles by returning the role array already held in the given user details.
 */
package oracle.retail.xstore.passwd.jaas.impl;

import oracle.retail.xstore.passwd.IUserDetails;
import oracle.retail.xstore.passwd.jaas.IUserRoleProvider;

public class DefaultRoleProvider implements IUserRoleProvider {

    @Override
    public String[] getRoles(IUserDetails argUser) {
        return argUser.getRoles();
    }
}
