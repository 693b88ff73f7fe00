package oracle.retail.xstore.passwd.jaas;

import oracle.retail.xstore.passwd.IUserDetails;

/**
 * Enable clients to supply implementations of this type which
 * know how to obtain the 'roles' for a given user.
 * This enables highly-customized implementations to be
 * constructed.
 * <p>
 * Note that the roles returned by this interface will be held
 * in-memory for the duration of the session that calls this.
 */
public interface IUserRoleProvider {

    /**
     * Get the roles for the {@link IUserDetails} argument.
     *
     * @param argUserDetails the user details retrieved from the {@link IUserPasswordProvider}.
     * @return the set of role names that argUserDetails has.
     */
    String[] getRoles(IUserDetails argUserDetails);
}
