package oracle.retail.xstore.passwd.jaas;

import java.io.Serializable;
import java.security.Principal;

/**
 * A JAAS principal - usernames, etc - backed by some string.
 * 
 */
public class SimplePrincipal implements Principal, Serializable {
    /*
     * Static data used through JAAS SPI calls.
     */
    private static final long serialVersionUID = 1L;

    /*
     * Data.
     */
    private final String name_;

    /**
     * Construct a new argName-backed {@code SimplePrincipal}. Will throw a
     * {@code NullPointerException} if {@code argName} is {@code null}.
     * 
     * @param argName
     *            the name.
     */
    public SimplePrincipal(final String argName) {
        super();

        // A null name is rejected here, so hashCode and equals can use name_ without their own
        // null checks.
        if (argName == null) {
            throw new NullPointerException("illegal null input");
        } else {
            name_ = argName;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.Principal#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object argOther) {
        boolean result = false;

        if (argOther == null) {
            result = false;
        } else if (this == argOther) {
            result = true;
        } else if (!getClass().isInstance(argOther)) {
            result = false;
        } else if (!argOther.getClass().isInstance(this)) {
            result = false;
        } else {
            final SimplePrincipal that = (SimplePrincipal) argOther;
            if (getName().equals(that.getName())) {
                result = true;
            } else {
                result = false;
            }
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.Principal#getName()
     */
    @Override
    public String getName() {
        return name_;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.Principal#hashCode()
     */
    @Override
    public int hashCode() {
        return name_.hashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return getClass().getName() + '[' + name_ + ']';
    }

}
