package oracle.retail.xstore.passwd;

/**
 * Passwords are passed as char arrays and hashes are handled as strings.
 */
public interface IPasswordHasher {
    /**
     * Hashes the given password.
     * @param argPassword
     * @return 
     */
    String  hash(char[] argPassword);
    
    boolean matches(String argHash);

    boolean verify(String argHash, char[] argPassword);   
}
