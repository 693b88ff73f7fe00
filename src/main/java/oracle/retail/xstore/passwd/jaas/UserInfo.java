package oracle.retail.xstore.passwd.jaas;

import java.security.Principal;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A user's session.
 * 
 */
public class UserInfo {
    /*
     * The found principal.
     */
    private final SimplePrincipal _principal;

    /*
     * Role information; iteration is synchronized on the set.
     */
    private final Set<SimpleRole> _roles;

    /*
     * Universal helper to see that a non-null argSet contains an argValue.
     */
    private static <T> void addIfMissing(final Set<T> argSet,
            final T argValue) {
        if (! argSet.contains(argValue)) {
            argSet.add(argValue);
        }
    }

    /**
     * Construct a new {@code UserInfo} backed by {@code argPrincipals}. Will
     * throw a {@code NullPointerException} if {@code argPrincipals} is
     * {@code null} or does not contain any username-type {@code Principal}.
     * Will throw an {@code IllegalArgumentException} if
     * {@code argPrincipals} contains duplicate username-type {@code Principal}s
     * or a {@code Principal} of an unsupported type.
     * 
     * @param argPrincipals
     *            an initial set of principals.
     */
    public UserInfo(final Set<Principal> argPrincipals) {
        SimplePrincipal principal = null;
        final Set<SimpleRole> roles = new HashSet<>();

        // Roles must be tested before SimplePrincipal because SimpleRole is a subclass of it.
        // Swapping the two tests would treat every role as a name and throw "too many names".
        for (final Principal p : argPrincipals) {
            if (p instanceof SimpleRole) {
                roles.add((SimpleRole) p);

                continue;
            }

            if (p instanceof SimplePrincipal) {
                if (principal == null) {
                    principal = (SimplePrincipal) p;

                    continue;
                } else {
                    throw new IllegalArgumentException("too many names");
                }
            } else {
                throw new IllegalArgumentException(
                        "unsupported type " + p.getClass().getName());
            }
        }

        // This throws NullPointerException when no username principal was found, including when
        // argPrincipals is empty.
        _principal = Objects.requireNonNull(principal);
        _roles = roles;
    }

    /**
     * Construct a new {@code UserInfo} for {@code argUsername} and its known
     * set of roles - specified by {@code argRoles}. Will throw a
     * {@code NullPointerException} if the array contains a {@code null} role
     * name.
     * 
     * @param argUsername
     *            the username. Must not be {@code null}.
     * @param argRoles
     *            a set of role names. Must not contain a {@code null} value but
     *            can be empty.
     */
    public UserInfo(final String argUsername, final String [] argRoles) {
        _principal = new SimplePrincipal(argUsername);

        final Set<SimpleRole> roles = new HashSet<>();
        // A null argRoles array throws NullPointerException. Duplicate role names collapse into
        // one entry in the set.
        for (final String role : argRoles) {
            roles.add(new SimpleRole(role));
        }

        _roles = roles;
    }

    /**
     * Clear the principal and roles for this {@code UserInfo} from the
     * {@code argSet} set.
     * 
     * @param argSet
     *            the set of principals. Must not be {@code null}.
     */
    public void clearFrom(final Set<Principal> argSet) {
        argSet.remove(_principal);

        // Iteration over _roles holds the set's lock, which is the rule every iteration of this
        // set follows.
        synchronized (_roles) {
            for (final Principal role : _roles) {
                argSet.remove(role);
            }
        }
    }

    /**
     * Get the username as determined by the
     * {@link SimplePrincipal#getName getName} method of the internal
     * {@link #_principal} instance.
     * 
     * @return the username for this {@code UserInfo} instance.
     */
    public String getName() {
        return _principal.getName();
    }

    /**
     * Check for {@code argRole} in the internal role set. Will throw a
     * {@code NullPointerException} if {@code argRole} is {@code null}.
     * 
     * @param argRole
     *            the item to check
     * @return {@code argRole} is known to this {@code UserInfo}
     */
    public boolean hasRole(final String argRole) {
        // The name is wrapped as a SimpleRole so that only roles can match. A username equal to
        // argRole does not count as a role.
        return _roles.contains(new SimpleRole(argRole));
    }

    /**
     * Add the {@link #_principal} and associated {@link #_roles} for this
     * {@code UserInfo} to the {@code argPrincipals} set. Will throw a
     * {@code NullPointerException} if {@code argPrincipals} is {@code null}.
     * 
     * @param argPrincipals
     *            the item to set to.
     */
    public void setOn(final Set<Principal> argPrincipals) {
        // Equal entries already in argPrincipals are kept as they are, not replaced.
        addIfMissing(argPrincipals, _principal);
        synchronized (_roles) {
            for (final SimpleRole role : _roles) {
                addIfMissing(argPrincipals, role);
            }
        }
    }
}
