package oracle.retail.xstore.passwd.jaas;

/**
 * A 'role' under JAAS.
 * 
 */
public class SimpleRole extends SimplePrincipal {
    /*
     * Static data used through JAAS SPI calls.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Construct a new {@code SimpleRole} which wraps {@code argName} i.e
     * {@code this.getName().equals(argName)} is {@code true}.
     * 
     * @param argName
     *            the role name. Must not be null.
     */
    public SimpleRole(final String argName) {
        // The same null rule applies. The strict class check in equals keeps this role distinct
        // from a username principal with the same text.
        super(argName);
    }

}
